package com.aldevex.events;

import java.util.Date;

/** Asks to add an open house (start and end) to the calendar. */
public class CalendarEvent {
    private final Date startDate;
    private final Date endDate;

    public CalendarEvent(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
