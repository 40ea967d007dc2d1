/*
 * Wraps one line of ticket text in a JavaFX StringProperty, exposed through the get, set and
 * ticketInfoProperty accessors that JavaFX property lookups expect.
 */
package com.elvabex;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class TicketRow {
    private StringProperty ticketInfo;
    /**
     * Leaves ticketInfo null, so getTicketInfo and setTicketInfo throw NullPointerException on a
     * row built this way.
     */
    public TicketRow(){
    }

    public TicketRow(String ticketInfo) {
        this.ticketInfo = new SimpleStringProperty(ticketInfo);
    }

    /**
     * Shares the given property instead of copying it, so both holders see the same value.
     */
    public TicketRow(StringProperty ticketInfo) {
        this.ticketInfo = ticketInfo;
    }

    public String getTicketInfo() {
        return ticketInfo.get();
    }

    public StringProperty ticketInfoProperty() {
        return ticketInfo;
    }

    public void setTicketInfo(String ticketInfo) {
        this.ticketInfo.set(ticketInfo);
    }
}
