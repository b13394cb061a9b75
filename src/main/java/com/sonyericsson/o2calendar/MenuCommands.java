package com.sonyericsson.o2calendar;

import javax.microedition.lcdui.Command;

/**
 * Lazily created singleton, so every screen shares and compares against the same Command objects.
 */
public final class MenuCommands {
    public static MenuCommands getInstance() {
        if (instance == null) {
            instance = new MenuCommands();
        }
        return instance;
    }

    /**
     * Commands read resources, which its field initializer sets before this body runs; moving that
     * assignment below these lines would fail.
     */
    private MenuCommands() {
        // Type 8 is Command.ITEM. The priorities 0x100 to 0xa00 fix the order of these entries in
        // the menu.
        viewCommand = new Command(resources.labels[15], 8, 0x100);
        newCommand = new Command(resources.labels[59], 8, 0x500);
        selectCommand = new Command(resources.labels[36], 8, 0x300);
        deleteCommand = new Command(resources.labels[32], 8, 0x200);
        moveCommand = new Command(resources.labels[50], 8, 0x400);
        sortCommand = new Command(resources.labels[52], 8, 0x700);
        homeCommand = new Command("Home", 8, 0x800);
        searchCommand = new Command(resources.labels[55], 8, 0x600);
        numericCommand = new Command("Numeric", 8, 0x900);
        alphabeticCommand = new Command("Alfabetic", 8, 0xa00);
        // Type 7 is Command.EXIT, which WidgetItem.commandAction handles on its own path.
        widgetCommand = new Command(resources.labels[3], 7, 0x1000000);
        // Type 2 is BACK. Its very large priority value places it after the other commands.
        backCommand = new Command(resources.labels[3], 2, 0x70000000);
        // Type 4 is OK. Priorities 1 to 9 order the OK-type entries.
        helpCommand = new Command(resources.labels[58], 4, 5);
        settingsCommand = new Command(resources.labels[60], 4, 6);
        aboutCommand = new Command(resources.labels[67], 4, 7);
        resumeCommand = new Command(resources.labels[70], 4, 8);
        pauseCommand = new Command(resources.labels[87], 4, 9);
        nextCommand = new Command(resources.labels[34], 4, 3);
        previousCommand = new Command(resources.labels[33], 4, 4);
        closeCommand = new Command(resources.labels[43], 4, 2);
        okCommand = new Command("", 4, 1);
        applyCommand = new Command(resources.labels[44], 6, 0x200000);
        cancelCommand = new Command(resources.labels[3], 3, 0x300000);
        confirmCommand = new Command(resources.labels[35], 6, 0x100000);
        new Command(resources.labels[35], 2, 0x60000000);
    }

    public Command backCommand;
    public Command viewCommand;
    public Command newCommand;
    public Command selectCommand;
    public Command deleteCommand;
    public Command moveCommand;
    public Command sortCommand;
    public Command searchCommand;
    public Command homeCommand;
    public Command numericCommand;
    public Command alphabeticCommand;
    public Command okCommand;
    public Command closeCommand;
    public Command nextCommand;
    public Command previousCommand;
    public Command helpCommand;
    public Command settingsCommand;
    public Command aboutCommand;
    public Command resumeCommand;
    public Command pauseCommand;
    public Command confirmCommand;
    public Command applyCommand;
    public Command cancelCommand;
    public Command widgetCommand;
    private static MenuCommands instance;
    private Language resources = Language.getInstance();
}
