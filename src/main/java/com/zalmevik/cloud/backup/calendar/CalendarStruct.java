/*
 * Plain data holders that VCalComposer walks to emit a calendar: a time zone string and an ordered
 * list of events. Each event carries vCalendar-ready strings plus alarm and reminder lists. The
 * lists start empty and the add methods only append, so events and alarms are written in the order
 * they were added.
 */
package com.zalmevik.cloud.backup.calendar;

import java.util.ArrayList;
import java.util.List;

/** What VCalComposer writes: the calendar's time zone offset and its events. */
public class CalendarStruct {
    public String timezone;
    public List<EventStruct> eventList = new ArrayList<EventStruct>();

    public void addEventList(EventStruct event) {
        eventList.add(event);
    }

    /** One event; the strings are vCalendar values, null where the event has none. */
    public static class EventStruct {
        public String title;
        public String description;
        public String event_location;
        public String dtstart;
        public String dtend;
        public String duration;
        public String last_date;
        public String rrule;
        /**
         * VCalComposer writes STATUS only for "0", "1" or "2", mapping them to TENTATIVE,
         * CONFIRMED and CANCELLED.
         */
        public String status;
        public String has_alarm;
        public String allDay;
        public String availability;
        public String access_level;
        public String event_timezone;
        /**
         * Each entry becomes an AALARM line in 1.0, or a VALARM component with a DISPLAY action in
         * 2.0.
         */
        public List<String> alarmTimeList = new ArrayList<String>();
        public List<String> reminderList = new ArrayList<String>();

        public void addAlarmTimeList(String alarmTime) {
            alarmTimeList.add(alarmTime);
        }

        public void addReminderList(String method) {
            reminderList.add(method);
        }
    }

    /** The alarms of a to-do. */
    public static class TodoStruct {
        public List<String> alarmTimeList = new ArrayList<String>();
        public List<String> reminderList = new ArrayList<String>();

        public void addAlarmTimeList(String alarmTime) {
            alarmTimeList.add(alarmTime);
        }

        public void addReminderList(String method) {
            reminderList.add(method);
        }
    }
}
