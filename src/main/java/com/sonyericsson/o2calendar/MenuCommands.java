/*
 * Singleton, created on first use, that holds the shared LCDUI Command objects, mostly captioned
 * from Language's label table. Each command's type tells the platform where to place it (ITEM, OK,
 * BACK, EXIT, STOP or CANCEL), and its priority orders commands of the same type, lower values
 * first. Screens take their commands from this one instance, so every caller gets the same Command
 * objects.
 */
package com.sonyericsson.o2calendar;

import javax.microedition.lcdui.Command;

public final class MenuCommands {
    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static MenuCommands getInstance() {
        if (instance == null) {
            instance = new MenuCommands();
        }
        return instance;
    }

    private MenuCommands() {
        // Captions come from fixed indexes into Language's labels array, so reordering that array
        // changes these captions.
        newCommand = new Command(resources.labels[15], Command.ITEM, 0x100);
        noCommand = new Command(resources.labels[59], Command.ITEM, 0x500);
        doneCommand = new Command(resources.labels[36], Command.ITEM, 0x300);
        saveCommand = new Command(resources.labels[32], Command.ITEM, 0x200);
        optionsCommand = new Command(resources.labels[50], Command.ITEM, 0x400);
        monthViewCommand = new Command(resources.labels[52], Command.ITEM, 0x700);
        // Home, Numeric and Alfabetic use literal captions rather than the label table.
        homeCommand = new Command("Home", Command.ITEM, 0x800);
        deleteCommand = new Command(resources.labels[55], Command.ITEM, 0x600);
        numericCommand = new Command("Numeric", Command.ITEM, 0x900);
        alphabeticCommand = new Command("Alfabetic", Command.ITEM, 0xa00);
        // widget, back and dismiss share label 3 but differ in type, so the platform can place
        // them differently.
        widgetCommand = new Command(resources.labels[3], Command.EXIT, 0x1000000);
        backCommand = new Command(resources.labels[3], Command.BACK, 0x70000000);
        deselectCommand = new Command(resources.labels[58], Command.OK, 5);
        yesCommand = new Command(resources.labels[60], Command.OK, 6);
        selectCommand = new Command(resources.labels[67], Command.OK, 7);
        markCommand = new Command(resources.labels[70], Command.OK, 8);
        unmarkCommand = new Command(resources.labels[87], Command.OK, 9);
        editCommand = new Command(resources.labels[34], Command.OK, 3);
        okCommand = new Command(resources.labels[33], Command.OK, 4);
        openCommand = new Command(resources.labels[43], Command.OK, 2);
        // Carries an empty caption and the lowest OK priority, 1.
        emptyCommand = new Command("", Command.OK, 1);
        exitCommand = new Command(resources.labels[44], Command.STOP, 0x200000);
        dismissCommand = new Command(resources.labels[3], Command.CANCEL, 0x300000);
        cancelCommand = new Command(resources.labels[35], Command.STOP, 0x100000);
        new Command(resources.labels[35], Command.BACK, 0x60000000);
    }

    public Command backCommand;
    public Command newCommand;
    public Command noCommand;
    public Command doneCommand;
    public Command saveCommand;
    public Command optionsCommand;
    public Command monthViewCommand;
    public Command deleteCommand;
    public Command homeCommand;
    public Command numericCommand;
    public Command alphabeticCommand;
    public Command emptyCommand;
    public Command openCommand;
    public Command editCommand;
    public Command okCommand;
    public Command deselectCommand;
    public Command yesCommand;
    public Command selectCommand;
    public Command markCommand;
    public Command unmarkCommand;
    public Command cancelCommand;
    public Command exitCommand;
    public Command dismissCommand;
    public Command widgetCommand;
    private static MenuCommands instance;
    /**
     * Field initialisers run before the constructor body, so resources is already set when the
     * label lookups run.
     */
    private Language resources = Language.getInstance();
}
