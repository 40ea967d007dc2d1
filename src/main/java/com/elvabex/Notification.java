/*
 * Immutable holder for one ticket alert: a label, ticket number, subject and address, with
 * equality decided by the ticket number alone.
 */
package com.elvabex;

class Notification {
    private String keyWord;
    private String ticketNo;
    private String subject;
    private String address;
    Notification(String keyWord, String ticketNo, String subject, String address){
        this.keyWord = keyWord;
        this.ticketNo = ticketNo;
        this.subject = subject;
        this.address = address;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public String getTicketNo() {
        return ticketNo;
    }

    public String getSubject() {
        return subject;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when the other object is a Notification with a non-null ticket number equal
        // to this one's; subject, address and label are ignored, and a null ticket number is never
        // equal, not even to itself.
        if(!(obj instanceof  Notification))
            return false;
        Notification temp = (Notification) obj;
        return temp.getTicketNo() != null && temp.getTicketNo().equals(this.getTicketNo());
    }
}
