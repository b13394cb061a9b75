/*
 * Describes one calendar by group, name, tag, note, colour and a network kind, and compares such
 * descriptions while ignoring letter case. The setters turn text into the int fields. matches does
 * the field-by-field comparison that equals delegates to, and hashCode folds case the same way so
 * that equal objects hash alike.
 */
package com.sonyericsson.o2calendar;

public final class CalendarInfo {

	public String group;
	public int color;
	public String name;
	public String tag;
	public String note;
	public int kind;

	/**
	 * Strings start empty rather than null so hashCode, which calls length() on each of them, can
	 * run on a fresh object; kind -1 is the value setKind gives unknown networks.
	 */
	public CalendarInfo() {
		this.group = "";
		this.color = 0;
		this.name = "";
		this.tag = "";
		this.note = "";
		this.kind = -1;
	}
	
	public final String toString() {
		return "Name: "+name;
	}

	public final void setColor(String hexColor) {
		try {
			// Everything after the first '#' is parsed as hex, and with no '#' indexOf gives -1 so
			// the whole string is used: "#FF8000" gives 0xFF8000 = 16744448. On bad input color
			// keeps its old value.
			color = Integer.parseInt(hexColor.substring(hexColor.indexOf('#') + 1), 16);
		}
		catch (NumberFormatException e) {
			System.out.println("Not HEX: "+hexColor);
		}
	}

	public final void setKind(String network) {
		if (network.equalsIgnoreCase("o2"))
			kind = 0;
		else if (network.equalsIgnoreCase("noneo2"))
			kind = 1;
		else
			kind = -1;
	}

	/**
	 * Letters count alike in either case, as matches compares the strings.
	 */
	public final int hashCode() {
		int hashCode = 0;

		for (int i = 0; i < group.length(); i++)
			hashCode ^= Character.toLowerCase(Character.toUpperCase(group.charAt(i))) << (8 * i) % 4;

		for (int i = 0; i < name.length(); i++)
			hashCode ^= Character.toLowerCase(Character.toUpperCase(name.charAt(i))) << (8 * i) % 4;

		for (int i = 0; i < tag.length(); i++)
			hashCode ^= Character.toLowerCase(Character.toUpperCase(tag.charAt(i))) << (8 * i) % 4;

		for (int i = 0; i < note.length(); i++)
			hashCode ^= Character.toLowerCase(Character.toUpperCase(note.charAt(i))) << (8 * i) % 4;

		return (hashCode ^ color) + kind;
	}

	/**
	 * A null field equals only a null field; strings compare ignoring case, while color and kind
	 * must match exactly.
	 */
	public final boolean matches(CalendarInfo o) {
		if (o == null)
			return false;

		String fieldCompare;

		fieldCompare = o.group;
		if (this.group != null) {
			if (fieldCompare == null)
				return false;

			if (!this.group.equalsIgnoreCase(fieldCompare))
				return false;
		}
		else if (fieldCompare != null)
			return false;

		fieldCompare = o.name;
		if (this.name != null) {
			if (fieldCompare == null)
				return false;

			if (!this.name.equalsIgnoreCase(fieldCompare))
				return false;
		}
		else if (fieldCompare != null)
			return false;

		fieldCompare = o.tag;
		if (this.tag != null) {
			if (fieldCompare == null)
				return false;

			if (!this.tag.equalsIgnoreCase(fieldCompare))
				return false;
		}
		else if (fieldCompare != null)
			return false;

		fieldCompare = o.note;
		if (this.note != null) {
			if (fieldCompare == null)
				return false;

			if (!this.note.equalsIgnoreCase(fieldCompare))
				return false;
		}
		else if (fieldCompare != null)
			return false;

		if (this.color != o.color)
			return false;

		if (this.kind != o.kind)
			return false;

		return true;
	}

	public final boolean equals(Object o) {
		if (o == null)
			return false;
		
		if (o instanceof CalendarInfo)
			return matches((CalendarInfo)o);

		return false;
	}
}
