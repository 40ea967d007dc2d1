/*
 * Holds the user's settings in memory and moves them to and from settings.config in the working
 * directory through java.util.Properties. Booleans are stored as "1" or "0", refreshTime as
 * decimal text, and the auto-reply company list as one semicolon-joined string.
 * readSettingsFromFile reverses each of these encodings using the same DefaultValues key names.
 */
package com.elvabex;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

public class Settings {

    private String email;
    private String password;
    private int refreshTime;
    private boolean showNotifications;
    private ArrayList<String> autoReplyCompanies;
    private String autoReplyMessage;

    private boolean searchUnassignedTickets;
    private boolean searchAssignedToMeTickets;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(int refreshTime) {
        this.refreshTime = refreshTime;
    }

    public boolean isShowNotifications() {
        return showNotifications;
    }

    public void setShowNotifications(boolean showNotifications) {
        this.showNotifications = showNotifications;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show up in this object.
     */
    public ArrayList<String> getAutoReplyCompanies() {
        return autoReplyCompanies;
    }

    /**
     * Joins with ';' so that setAutoReplyCompanies(String) can split the result back; for example,
     * [A, B] becomes "A;B". A null list makes String.join throw NullPointerException.
     */
    public String getAutoReplyCompaniesAsString(){
        return String.join(";", autoReplyCompanies);
    }

    /**
     * Keeps a reference to the caller's list without copying it.
     */
    public void setAutoReplyCompanies(ArrayList<String> autoReplyCompanies) {
        this.autoReplyCompanies = autoReplyCompanies;
    }

    public void setAutoReplyCompanies(String str) {
        // Wraps the split array in a new ArrayList so the list can grow. String.split drops
        // trailing empty entries, so "A;B;" gives [A, B], and a company name containing ';' comes
        // back as two names.
        this.autoReplyCompanies = new ArrayList<>(Arrays.asList(str.split(";")));
    }


    public String getAutoReplyMessage() {
        return autoReplyMessage;
    }

    public void setAutoReplyMessage(String autoReplyMessage) {
        this.autoReplyMessage = autoReplyMessage;
    }

    public boolean isSearchUnassignedTickets() {
        return searchUnassignedTickets;
    }

    public void setSearchUnassignedTickets(boolean searchUnassignedTickets) {
        this.searchUnassignedTickets = searchUnassignedTickets;
    }

    public boolean isSearchAssignedToMeTickets() {
        return searchAssignedToMeTickets;
    }

    public void setSearchAssignedToMeTickets(boolean searchAssignedToMeTickets) {
        this.searchAssignedToMeTickets = searchAssignedToMeTickets;
    }

    /**
     * Replaces the whole file on every call. Properties.setProperty throws NullPointerException on
     * a null value, which the IOException handler does not catch, so every string field and the
     * company list must be set before saving.
     */
    public static void saveSettingsToFile(Settings st) {
        Properties prop = new Properties();
        OutputStream output = null;
        try {
            output = new FileOutputStream(DefaultValues.settingsFileName);
            prop.setProperty(DefaultValues.emailKeyName, st.getEmail());
            prop.setProperty(DefaultValues.passwordKeyName, st.getPassword());
            // Booleans are written as "1" or "0" because readSettingsFromFile treats only the
            // exact text "1" as true.
            prop.setProperty(DefaultValues.showNotificationsKeyName, st.isShowNotifications() ? "1" : "0");
            prop.setProperty(DefaultValues.refreshTimeKeyName, st.getRefreshTime() + "");
            prop.setProperty(DefaultValues.autoReplyCompaniesKeyName, st.getAutoReplyCompaniesAsString());
            prop.setProperty(DefaultValues.autoReplyMessageKeyName, st.getAutoReplyMessage());
            prop.setProperty(DefaultValues.searchUnassignedsKeyName, st.isSearchUnassignedTickets() ? "1" : "0");
            prop.setProperty(DefaultValues.searchAssignedToMesKeyName, st.isSearchAssignedToMeTickets() ? "1" : "0");

            prop.store(output, null);
        } catch (IOException io) {
            io.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * If the file cannot be opened or loaded, the IOException is caught before any setter runs,
     * and a Settings with Java defaults is returned: null strings and list, refreshTime 0 and both
     * flags false. If the file exists but lacks a key, reading fails instead: parseInt(null)
     * throws NumberFormatException, and split or equals on a null property throws
     * NullPointerException; neither is caught here.
     */
    public static Settings readSettingsFromFile() {
        Settings st = new Settings();
        Properties prop = new Properties();
        InputStream input = null;
        try {
            input = new FileInputStream(DefaultValues.settingsFileName);
            prop.load(input);
            st.setEmail(prop.getProperty(DefaultValues.emailKeyName));
            st.setPassword(prop.getProperty(DefaultValues.passwordKeyName));
            st.setRefreshTime(Integer.parseInt(prop.getProperty(DefaultValues.refreshTimeKeyName)));
            st.setShowNotifications(prop.getProperty(DefaultValues.showNotificationsKeyName).equals("1"));
            st.setAutoReplyCompanies(prop.getProperty(DefaultValues.autoReplyCompaniesKeyName));
            st.setAutoReplyMessage(prop.getProperty(DefaultValues.autoReplyMessageKeyName));
            st.setSearchUnassignedTickets(prop.getProperty(DefaultValues.searchUnassignedsKeyName).equals("1"));
            st.setSearchAssignedToMeTickets(prop.getProperty(DefaultValues.searchAssignedToMesKeyName).equals("1"));
        } catch (IOException ex) {
            System.out.println("File Not Found");
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return st;
    }
}
