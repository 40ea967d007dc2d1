/*
 * Runs one of five background jobs on a Main instance, chosen by the SearchType given at
 * construction, so the job can be handed to a Thread or executor as a plain Runnable.
 */
package com.elvabex;

import java.io.File;

public class BotRunnable implements Runnable {
    private Main main;
    private SearchType st;
    private File file;

    public enum SearchType{
        UNASSIGNED,
        CREATETICKETSFROMTXT,
        ASSIGNEDTOME,
        CREATETICKETSFROMTABLE,
        NOTIFIER
    }

    BotRunnable(Main main, SearchType st){
        this.main = main;
        this.st = st;
    }

    @Override
    public void run() {
        // The checks run in order; NOTIFIER, and also a null SearchType, fall through every
        // comparison to the final else and start the notifier.
        if (st == SearchType.UNASSIGNED)
            main.runUnassignedSearchInBackground();
        else if (st == SearchType.ASSIGNEDTOME)
            main.runAssignedToMeInBackground();
        else if(st == SearchType.CREATETICKETSFROMTXT){
            main.runCreateTicketsFromTxtInBackground();
        }
        else if(st == SearchType.CREATETICKETSFROMTABLE){
            main.runCreateTicketsFromTableInBackground();
        }
        else
            main.runNotifierInBackground();
    }

    public void setFile(File file){
        this.file = file;
    }
    public File getFile(){
        return file;
    }
}
