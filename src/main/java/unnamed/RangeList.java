package unnamed;

import java.util.Enumeration;
import java.util.Vector;

final class RangeList
{
    private Vector ranges;

    public RangeList()
    {
        super();
        this.ranges = new Vector();
    }

    /**
     * Merges every stored slot that has an endpoint inside the new slot into that slot, which is
     * modified in place and widened, drawn slots included. The result is appended at the end, so
     * the list is not kept in time order.
     */
    public final void addRange(final TimeSlot slot)
    {
        int i = 0;
        TimeSlot merged = slot;
        while (i < this.ranges.size())
        {
            final TimeSlot existing = (TimeSlot) this.ranges.elementAt(i);
            this.ranges.removeElementAt(i);
            boolean overlaps = true;
            final TimeSlot current = existing;
            if (!merged.contains(current.startTime) && !merged.contains(current.endTime))
            {
                overlaps = false;
            }
            if (overlaps)
            {
                if (current.startTime < merged.startTime)
                {
                    merged.startTime = current.startTime;
                    merged.startSlot = current.startSlot;
                }
                if (current.endTime > merged.endTime)
                {
                    merged.endTime = current.endTime;
                    merged.endSlot = current.endSlot;
                }
            }
            if (!overlaps)
            {
                this.ranges.insertElementAt(existing, i);
                ++i;
            }
        }
        this.ranges.addElement(merged);
    }

    public final Enumeration elements()
    {
        return this.ranges.elements();
    }
}
