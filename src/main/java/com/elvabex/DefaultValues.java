/*
 * Holds the constants the program shares: helpdesk endpoint URLs, markers searched for in fetched
 * pages, display text, timing and window sizes, and the key names of the settings file. Every URL
 * is built once, at class initialisation, from the HELPDESK_ADDRESS environment variable, so a
 * change to that variable takes effect only on the next start.
 */
package com.elvabex;

public abstract class DefaultValues {
    /**
     * Read once when the class loads; if the variable is unset, a fixed default host is used. The
     * value carries no scheme, and mainAddress prepends it.
     */
    public static final String mainAddressNoHttp = System.getenv().getOrDefault("HELPDESK_ADDRESS", "helpdesk.example");
    public static final String mainAddress = "http://" + mainAddressNoHttp;
    public static final String unassignedPostAddress =  mainAddress + "/api/Tickets/Unassigned";
    public static final String unassignedGetAddress =  mainAddress + "/Support/Tickets.aspx?mode=list&ticketType=Unassigned&mlId=13";
    public static final String assignedToMePostAddress = mainAddress + "/api/Search/GetSearchData";
    public static final String old_assignedToMePostAddress = mainAddress + "/api/Tickets/AssignedToMe";
    public static final String old_assignedToMeGetAddress = mainAddress + "/Support/Tickets.aspx?mode=list&ticketType=AssignedToMe&mlId=12";
    /**
     * This template and the next two each hold a single %s placeholder for the ticket id, so they
     * must be formatted with exactly one argument.
     */
    public static final String replyTicketAddress = mainAddress + "/api/Tickets/ReplyTicket?id=%s&hidden=false&info=false&notifyMails=[]&productVersion=";
    public static final String findTicketAddress =  mainAddress + "/api/Tickets/QuickFind?initialId=%s";
    public static final String openTicketBrowserAddress =  mainAddress + "/login.aspx?ticketId=%s";
    public static final String createTicketAddress = mainAddress +  "/api/Tickets/CreateTicket?refId=&notifyMails=[]";

    /**
     * An XPath expression that matches table rows whose class attribute contains DataGridRow.
     */
    public static final String ticketListKeyword = "//tr[contains(@class,'DataGridRow')]";
    public static final String searchBodyKeyword = "firstMessageMessage";
    public static final String loginFailedCheckKeyword = "loginWarn";
    public static final String sessionOutKeyword = "HTTP 404. The resource";
    public static final String guidIdKeyword = "ticketsForm.lastUploadGuid = ";
    public static final String ticketURIKeyword = "ticketsForm.id = ";

    public static final String subjectMessageSplitChar = ";";
    public static final String dateFormat = "dd.MM.yyyy HH:mm:ss";

    public static final String bimserDestekUserId = "jCnRvkAmZJ4HPMluywYoLA==";
    public static final String automaticCreateReply = "Yap\u0131ld\u0131";
    public static final String unassignedNotificationMessage = "Atanmam\u0131\u015f Ticket";
    public static final String assignedToMeNotificationMessage = "Teknik \u0130nceleme";
    public static final int threadCount = 2;
    public static final int notifierCheckTime = 100;
    public static final int TEKNIK_INCELEME = 2;
    public static final int KULLANICIDA_BEKLIYOR = 3;
    public static final int KAPATMA_TALEBI_ILE_KULLANICIDA_BEKLIYOR = 9;
    public static final int VERSIYON_BEKLENIYOR = 10;

    public static final boolean debugMode = true;

    public static final int WIDTH = 550;
    public static final int HEIGHT = 400;
    /**
     * Evaluates to 550 - 170 = 380. The qualified name lets it use LABEL_WIDTH before that field
     * is declared, and because both fields are compile-time constants, the value is folded at
     * compile time rather than read as zero.
     */
    public static final int TEXTAREA_WIDTH =  WIDTH-DefaultValues.LABEL_WIDTH;
    public static final int LABEL_WIDTH = 170;
    public static final int TABLE_HEIGHT = 230;

    // Settings
    public static final String settingsFileName = "settings.config";
    /**
     * Settings uses these key names both to write and to read settings.config, so renaming one
     * makes a previously saved file lose that value on the next read.
     */
    public static final String emailKeyName = "email";
    public static final String passwordKeyName = "password";
    public static final String refreshTimeKeyName = "refreshTime";
    public static final String showNotificationsKeyName = "showNotifications";
    public static final String autoReplyCompaniesKeyName = "autoReplyCompanies";
    public static final String autoReplyMessageKeyName = "autoReplyMessage";
    public static final String searchUnassignedsKeyName = "searchUnassigneds";
    public static final String searchAssignedToMesKeyName = "searchAssignedToMes";
}
