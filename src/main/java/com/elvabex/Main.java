/*
 * Main is a JavaFX desktop tool that signs in to a helpdesk web application through one HtmlUnit
 * WebClient, polls it for ticket lists, auto-replies to chosen companies' tickets, shows pop-ups
 * for found tickets and creates tickets from a text file or an editable table. start() fills the
 * Settings tab from the saved Settings, and each button first copies the form into a fresh
 * Settings through readFields() before handing work to the shared scheduled executor. Background
 * tasks are BotRunnable objects given this Main and a SearchType. Every HTTP call goes through the
 * synchronized login() and send(), which share the client's session and log in again when it has
 * run out. Found tickets are logged and queued in toBeNotifiedList, and the notifier shows them
 * one at a time on the FX thread.
 */
package com.elvabex;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.*;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.*;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.htmlunit.*;
import org.htmlunit.html.*;
import org.htmlunit.util.NameValuePair;
import org.json.*;

public class Main extends Application {
    final TextField emailField = new TextField();
    final PasswordField passwordField = new PasswordField();
    final TextField refreshTimeField = new TextField();
    final CheckBox showNotificationsBox = new CheckBox();
    final TextField autoReplyCompaniesField = new TextField();
    final TextArea autoReplyMessageArea = new TextArea();
    final CheckBox searchUnassignedsBox = new CheckBox();
    final CheckBox searchAssignedToMesBox = new CheckBox();
    final Button saveButton = new Button("Save");
    final Button startButton = new Button("Start");
    final TextArea logArea = new TextArea();
    final TableView<TicketRow> table = new TableView<>();
    /**
     * One shared instance: its file is set just before each run, and
     * runCreateTicketsFromTxtInBackground reads the file back from it.
     */
    final BotRunnable createTicketsFromTxtRunnable = new BotRunnable(this, BotRunnable.SearchType.CREATETICKETSFROMTXT);
    /**
     * Background searches fill this list while the notifier and pop-ups read and drain it, hence
     * the copy-on-write list. The head is the notification being shown, and duplicates are kept
     * out through addIfAbsent, which compares with Notification.equals.
     */
    final CopyOnWriteArrayList<Notification> toBeNotifiedList = new CopyOnWriteArrayList<>();
    /**
     * Only login() and send() use it, both synchronized, so requests never interleave and all of
     * them share the cookies of the last log-in.
     */
    private final WebClient webClient = new WebClient();
    /**
     * Ticket numbers already auto-replied during this Main's life, so a ticket seen on every poll
     * gets one auto-reply; nothing here is saved to disk.
     */
    private final Set<String> repliedTickets = new HashSet<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(DefaultValues.threadCount);
    /**
     * Replaced on every readFields(); background tasks read whichever object is current when they
     * run.
     */
    private Settings settings;

    public static void main(String[] args) {
        launch(args);
    }

    public Main() {
        // Pages are handled as static HTML; values are read from script text with valueOf instead
        // of running it.
        webClient.getOptions().setJavaScriptEnabled(false);
        // Error statuses come back as pages, so send() can first check for a lost session and log
        // in again before judging the status.
        webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
    }

    @Override
    public void start(Stage stage) {
        // Null text settings are shown as empty fields through Objects.toString.
        settings = Settings.readSettingsFromFile();
        emailField.setText(Objects.toString(settings.getEmail(), ""));
        passwordField.setText(Objects.toString(settings.getPassword(), ""));
        refreshTimeField.setText(settings.getRefreshTime() + "");
        showNotificationsBox.setSelected(settings.isShowNotifications());
        autoReplyCompaniesField.setText(settings.getAutoReplyCompanies() == null ? "" : settings.getAutoReplyCompaniesAsString());
        autoReplyMessageArea.setText(Objects.toString(settings.getAutoReplyMessage(), ""));
        searchUnassignedsBox.setSelected(settings.isSearchUnassignedTickets());
        searchAssignedToMesBox.setSelected(settings.isSearchAssignedToMeTickets());

        GridPane settingsPane = new GridPane();
        // labels and controls are parallel arrays: entry i of both forms row i, so a new setting
        // needs an entry in each at the same index.
        String[] labels = {"E-mail", "Password", "Refresh time (s)", "Show notifications", "Auto-reply companies",
                "Auto-reply message", "Search unassigneds", "Search assigned to me"};
        Control[] controls = {emailField, passwordField, refreshTimeField, showNotificationsBox, autoReplyCompaniesField,
                autoReplyMessageArea, searchUnassignedsBox, searchAssignedToMesBox};
        for (int i = 0; i < labels.length; i++) {
            Label label = new Label(labels[i]);
            label.setPrefWidth(DefaultValues.LABEL_WIDTH);
            controls[i].setPrefWidth(DefaultValues.TEXTAREA_WIDTH);
            settingsPane.addRow(i, label, controls[i]);
        }
        settingsPane.addRow(labels.length, saveButton, startButton);
        autoReplyMessageArea.setPrefRowCount(3);
        saveButton.setOnAction(event -> Settings.saveSettingsToFile(readFields()));
        // readFields() runs on the FX thread before the handoff; if the refresh time is not a
        // number, parseInt throws and nothing is given to the executor. Each press logs in again
        // and schedules another set of repeating tasks beside any already running.
        startButton.setOnAction(event -> {
            readFields();
            executor.execute(this::startJobs);
        });

        TableColumn<TicketRow, String> column = new TableColumn<>("subject;message");
        column.setCellValueFactory(cell -> cell.getValue().ticketInfoProperty());
        column.setCellFactory(TextFieldTableCell.forTableColumn());
        column.setPrefWidth(DefaultValues.WIDTH - 20);
        // Committing an edit in the last row appends an empty row, so there is always a blank row
        // to type into; createTickets skips blank rows.
        column.setOnEditCommit(event -> {
            event.getRowValue().setTicketInfo(event.getNewValue());
            if (event.getTablePosition().getRow() == table.getItems().size() - 1)
                table.getItems().add(new TicketRow(""));
        });
        table.getColumns().add(column);
        table.getItems().add(new TicketRow(""));
        table.setEditable(true);
        table.setPrefHeight(DefaultValues.TABLE_HEIGHT);
        Button txtButton = new Button("Tickets from a txt file");
        txtButton.setOnAction(event -> {
            // The chooser returns null when the dialog is cancelled, and then nothing runs.
            File file = new FileChooser().showOpenDialog(stage);
            if (file != null) {
                readFields();
                createTicketsFromTxtRunnable.setFile(file);
                executor.execute(createTicketsFromTxtRunnable);
            }
        });
        Button tableButton = new Button("Tickets from the table");
        tableButton.setOnAction(event -> {
            readFields();
            executor.execute(new BotRunnable(this, BotRunnable.SearchType.CREATETICKETSFROMTABLE));
        });

        logArea.setEditable(false);
        TabPane tabs = new TabPane(new Tab("Settings", settingsPane), new Tab("Tickets", new VBox(table, new HBox(txtButton, tableButton))),
                new Tab("Log", logArea));
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        stage.setTitle("Back end");
        stage.setScene(new Scene(tabs, DefaultValues.WIDTH, DefaultValues.HEIGHT));
        stage.show();
        NotificationUtils.initData(this);
    }

    @Override
    public void stop() {
        // Cancels the repeating tasks and interrupts any that are running, so polling ends with
        // the window.
        executor.shutdownNow();
    }

    /**
     * Builds a new Settings from the current controls, stores it as the active settings and
     * returns it so the Save button can write it. Throws NumberFormatException when the refresh
     * time is not an integer.
     */
    Settings readFields() {
        settings = new Settings();
        settings.setEmail(emailField.getText());
        settings.setPassword(passwordField.getText());
        settings.setRefreshTime(Integer.parseInt(refreshTimeField.getText()));
        settings.setShowNotifications(showNotificationsBox.isSelected());
        settings.setAutoReplyCompanies(autoReplyCompaniesField.getText());
        settings.setAutoReplyMessage(autoReplyMessageArea.getText());
        settings.setSearchUnassignedTickets(searchUnassignedsBox.isSelected());
        settings.setSearchAssignedToMeTickets(searchAssignedToMesBox.isSelected());
        return settings;
    }

    /**
     * When log-in fails nothing is scheduled. With an initial delay of 0 each search runs at once,
     * and a fixed delay is counted from the end of a run, so one task's runs never overlap. The
     * notifier is scheduled even when notifications are off; the queue then stays empty and it
     * returns at once.
     */
    private void startJobs() {
        if (!login())
            return;
        if (settings.isSearchUnassignedTickets())
            executor.scheduleWithFixedDelay(new BotRunnable(this, BotRunnable.SearchType.UNASSIGNED), 0, settings.getRefreshTime(), TimeUnit.SECONDS);
        if (settings.isSearchAssignedToMeTickets())
            executor.scheduleWithFixedDelay(new BotRunnable(this, BotRunnable.SearchType.ASSIGNEDTOME), 0, settings.getRefreshTime(), TimeUnit.SECONDS);
        executor.scheduleWithFixedDelay(new BotRunnable(this, BotRunnable.SearchType.NOTIFIER), 0, DefaultValues.notifierCheckTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Success is judged only by the failure keyword being absent from the response body, not by
     * the status code.
     */
    private synchronized boolean login() {
        try {
            WebRequest request = post(DefaultValues.mainAddress, new NameValuePair("email", settings.getEmail()),
                    new NameValuePair("password", settings.getPassword()));
            if (!webClient.getPage(request).getWebResponse().getContentAsString().contains(DefaultValues.loginFailedCheckKeyword)) {
                log("Logged in as " + settings.getEmail());
                return true;
            }
            log("Login failed: wrong e-mail or password");
        } catch (IOException e) {
            log("Login failed: " + e);
        }
        return false;
    }

    /**
     * When the response carries the session-out keyword and log-in works again, the same request
     * is sent once more; if log-in fails, the first page is kept and checked. Any status other
     * than 200 after that becomes an IOException naming the URL and the status.
     */
    private synchronized Page send(WebRequest request) throws IOException {
        Page page = webClient.getPage(request);
        if (page.getWebResponse().getContentAsString().contains(DefaultValues.sessionOutKeyword) && login())
            page = webClient.getPage(request);
        if (page.getWebResponse().getStatusCode() != 200)
            throw new IOException(request.getUrl() + " answered " + page.getWebResponse().getStatusCode());
        return page;
    }

    /**
     * Builds a UTF-8 form POST; a malformed address throws MalformedURLException, which is an
     * IOException.
     */
    private WebRequest post(String address, NameValuePair... parameters) throws IOException {
        WebRequest request = new WebRequest(new URL(address), HttpMethod.POST);
        request.setCharset(StandardCharsets.UTF_8);
        request.setRequestParameters(List.of(parameters));
        return request;
    }

    void runUnassignedSearchInBackground() {
        try {
            // The cast fails with ClassCastException when the answer is not HTML, and the catch
            // below logs it.
            HtmlPage page = (HtmlPage) send(new WebRequest(new URL(DefaultValues.unassignedGetAddress)));
            // Cells are read by position: 0 is the ticket number, 1 the subject and 2 the company.
            // Every listed ticket is reported on every poll, and the queue's addIfAbsent keeps it
            // from being queued twice.
            for (HtmlTableRow row : page.<HtmlTableRow>getByXPath(DefaultValues.ticketListKeyword)) {
                String ticketNo = row.getCell(0).asNormalizedText();
                found(DefaultValues.unassignedNotificationMessage, ticketNo, row.getCell(1).asNormalizedText());
                // The number is recorded only after reply() returns, so a failed reply is tried
                // again on the next poll; the exception also ends this poll, leaving later rows
                // unchecked.
                if (settings.getAutoReplyCompanies().contains(row.getCell(2).asNormalizedText()) && !repliedTickets.contains(ticketNo)) {
                    reply(ticketNo, settings.getAutoReplyMessage());
                    repliedTickets.add(ticketNo);
                }
            }
        } catch (Exception e) {
            log("Unassigned search failed: " + e);
        }
    }

    void runAssignedToMeInBackground() {
        try {
            // Asks for tickets in the TEKNIK_INCELEME status and expects a JSON array of objects
            // with string ticketNo and subject; any parse error ends this poll with a log line.
            Page page = send(post(DefaultValues.assignedToMePostAddress, new NameValuePair("status", DefaultValues.TEKNIK_INCELEME + "")));
            JSONArray tickets = new JSONArray(page.getWebResponse().getContentAsString());
            for (int i = 0; i < tickets.length(); i++) {
                JSONObject ticket = tickets.getJSONObject(i);
                found(DefaultValues.assignedToMeNotificationMessage, ticket.getString("ticketNo"), ticket.getString("subject"));
            }
        } catch (Exception e) {
            log("Assigned to me search failed: " + e);
        }
    }

    /**
     * Always logs; queues a notification only when notifications are on.
     */
    private void found(String keyWord, String ticketNo, String subject) {
        log(keyWord + ": " + ticketNo + " " + subject);
        if (settings.isShowNotifications())
            toBeNotifiedList.addIfAbsent(new Notification(keyWord, ticketNo, subject, String.format(DefaultValues.openTicketBrowserAddress, ticketNo)));
    }

    /**
     * Two requests in order: the ticket's page is fetched first, because the reply address and the
     * upload GUID both come from that page.
     */
    private void reply(String ticketNo, String message) throws IOException {
        String ticketPage = send(new WebRequest(new URL(String.format(DefaultValues.findTicketAddress, ticketNo)))).getWebResponse().getContentAsString();
        send(post(String.format(DefaultValues.replyTicketAddress, valueOf(ticketPage, DefaultValues.ticketURIKeyword)),
                new NameValuePair("message", message), new NameValuePair("uploadGuid", valueOf(ticketPage, DefaultValues.guidIdKeyword))));
        log("Replied to ticket " + ticketNo + ": " + message);
    }

    /**
     * Takes the text from one character past the end of keyword up to the next single quote.
     * Example: page "a k='v1';" and keyword "k=": indexOf gives 2, start is 2+2+1=5, the next
     * quote is at 7, so the result is "v1". If the keyword is missing, indexOf gives -1 and start
     * becomes keyword.length().
     */
    private static String valueOf(String page, String keyword) {
        int start = page.indexOf(keyword) + keyword.length() + 1;
        return page.substring(start, page.indexOf('\'', start));
    }

    void runNotifierInBackground() {
        // Only one pop-up at a time: the flag is set here, before the FX thread shows the pop-up,
        // so the next tick returns instead of showing the same head again. The head stays in the
        // list until removeFromToBeNotifiedList drops it.
        if (NotificationUtils.notificationAlive || toBeNotifiedList.isEmpty())
            return;
        NotificationUtils.notificationAlive = true;
        Notification notification = toBeNotifiedList.get(0);
        Platform.runLater(() -> NotificationUtils.showNotification(notification.getKeyWord(), notification.getTicketNo(),
                notification.getSubject(), notification.getAddress()));
    }

    /**
     * Drops the head, which is the notification just shown; on an empty list it throws
     * IndexOutOfBoundsException.
     */
    void removeFromToBeNotifiedList() {
        toBeNotifiedList.remove(0);
    }

    void runCreateTicketsFromTxtInBackground() {
        try {
            // Files.readAllLines decodes as UTF-8 and throws on malformed input, which is logged
            // like any read error.
            createTickets(Files.readAllLines(createTicketsFromTxtRunnable.getFile().toPath()));
        } catch (IOException e) {
            log("Could not read the txt file: " + e);
        }
    }

    void runCreateTicketsFromTableInBackground() {
        List<String> lines = new ArrayList<>();
        // Copies the row texts, including the trailing blank row, which createTickets skips.
        for (TicketRow row : table.getItems())
            lines.add(row.getTicketInfo());
        createTickets(lines);
    }

    /**
     * Each line is handled on its own, so one failure is logged and the loop goes on. With split
     * character c, the line "A c B c C" gives subject "A" and message "B c C", because the split
     * keeps at most two parts; a line without c leaves one part, and reading index 1 throws inside
     * the try.
     */
    private void createTickets(List<String> lines) {
        for (String line : lines) {
            if (line.isBlank())
                continue;
            try {
                String[] subjectMessage = line.split(DefaultValues.subjectMessageSplitChar, 2);
                Page page = send(post(DefaultValues.createTicketAddress, new NameValuePair("subject", subjectMessage[0]),
                        new NameValuePair("message", subjectMessage[1]), new NameValuePair("userId", DefaultValues.bimserDestekUserId)));
                String ticketNo = new JSONObject(page.getWebResponse().getContentAsString()).getString("ticketNo");
                log("Created ticket " + ticketNo + ": " + line);
                // Each new ticket is then answered with the fixed automatic reply; if that fails,
                // the ticket stays created and the error is logged against its line.
                reply(ticketNo, DefaultValues.automaticCreateReply);
            } catch (Exception e) {
                log("Could not create a ticket from \"" + line + "\": " + e);
            }
        }
    }

    private void log(String message) {
        String line = new SimpleDateFormat(DefaultValues.dateFormat).format(new Date()) + " " + message;
        if (DefaultValues.debugMode)
            System.out.println(line);
        // Called from background threads, so the text area is changed only through
        // Platform.runLater; the timestamp is taken on the calling thread.
        Platform.runLater(() -> logArea.appendText(line + "\n"));
    }
}
