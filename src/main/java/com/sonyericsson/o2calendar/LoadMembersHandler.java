/*
 * Parses a members response and merges the parsed entries into a vector supplied by the caller,
 * which is changed in place. An entry is added only if no entry already in the vector has the same
 * group, ignoring case. A failure response only logs and leaves the vector as it was.
 */
package com.sonyericsson.o2calendar;

import java.util.Enumeration;
import java.util.Vector;

final class LoadMembersHandler implements ResponseHandler {
    /**
     * Shared with the caller; entries added earlier in the same response also count when later
     * entries are checked for duplicates.
     */
    private final Vector members;
    private final ApplicationData controller;

    public LoadMembersHandler(final ApplicationData controller, final Vector members) {
        this.controller = controller;
        Log.log("LoadMembersHandler()", 0);
        this.members = members;
    }

    public final void handleSuccess(String response) {
        Log.log("LoadMembersHandler.handleSuccess()", 0);

        try {
            // Any exception from parsing or merging is caught below, so entries merged before the
            // exception stay in the vector.
            Enumeration parsed = ApplicationData.memberParserOf(this.controller).parseMembers(response).elements();

            while (parsed.hasMoreElements()) {
                CalendarInfo member = (CalendarInfo) parsed.nextElement();
                boolean isNew = true;

                // Linear scan per parsed member: for example, groups "Work" and "WORK" match, so
                // the second one is skipped.
                for (int index = 0; index < this.members.size(); ++index) {
                    if (((CalendarInfo) this.members.elementAt(index)).group.equalsIgnoreCase(member.group)) {
                        isNew = false;
                        break;
                    }

                }

                if (isNew) {
                    this.members.addElement(member);
                }
            }
        } catch (Exception e) {
            Log.log(new StringBuffer().append("Load members error:").append(e.toString()).toString(), 10);
        }
    }

    /**
     * Leaves members unchanged; only a log line is written.
     */
    public final void handleFailure(Vector responses) {
        Log.log("LoadMembersHandler.handleFailure()", 0);
    }
}
