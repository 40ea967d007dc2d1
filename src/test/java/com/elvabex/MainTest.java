package com.elvabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvabex.BotRunnable.SearchType;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javafx.application.Platform;
import javafx.stage.*;
import org.junit.jupiter.api.*;

// Runs Main against the helpdesk stand-in, started on the port of HELPDESK_ADDRESS; runs in target/.
// Each BotRunnable's first request has no session, so it also runs the log-in-again path.
class MainTest {
    /**
     * Filled by a reader thread while tests read it, hence the copy-on-write list.
     */
    static final List<String> stubOutput = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startStubAndToolkit() throws Exception {
        Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HelpdeskStub.java",
                DefaultValues.mainAddressNoHttp.split(":")[1], "agent@example.com", "secret").directory(new File("..")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        BufferedReader reader = stub.inputReader(StandardCharsets.UTF_8);
        reader.readLine();
        new Thread(() -> reader.lines().forEach(stubOutput::add)).start();
        // Starts the toolkit once for the whole class; a second call would throw
        // IllegalStateException.
        Platform.startup(() -> { });
    }

    /**
     * Runs on the FX thread and waits up to 10 s. If the runnable throws, the future is never
     * completed, so the test fails with a TimeoutException rather than the original exception.
     */
    static void fx(Runnable runnable) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            runnable.run();
            done.complete(null);
        });
        done.get(10, TimeUnit.SECONDS);
    }

    /**
     * Polls up to 150 times at 100 ms, about 15 s. The empty fx() call then lets the runLater
     * tasks queued before it finish, so log lines already posted are in the text area when the
     * condition is checked.
     */
    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        fx(() -> { });
        assertTrue(condition.getAsBoolean());
    }

    static long count(String line) {
        return stubOutput.stream().filter(line::equals).count();
    }

    /**
     * start() builds the UI and loads the saved settings, then the fields are overwritten and
     * readFields() makes them the active settings, as a button press would.
     */
    static Main open(String password, String autoReplyCompanies, boolean showNotifications) throws Exception {
        Main main = new Main();
        fx(() -> {
            main.start(new Stage());
            main.emailField.setText("agent@example.com");
            main.passwordField.setText(password);
            main.refreshTimeField.setText("1");
            main.showNotificationsBox.setSelected(showNotifications);
            main.autoReplyCompaniesField.setText(autoReplyCompanies);
            main.autoReplyMessageArea.setText("On it");
            main.readFields();
        });
        return main;
    }

    /**
     * Runs the task synchronously on the test thread instead of through Main's executor.
     */
    static void run(Main main, SearchType searchType) {
        new BotRunnable(main, searchType).run();
    }

    @Test
    void settingsAreSavedAndShownAtTheNextStart() throws Exception {
        // Deleting the file means the second Main can only show what the Save button wrote.
        Files.deleteIfExists(Path.of(DefaultValues.settingsFileName));
        fx(open("secret", "Acme;Globex", true).saveButton::fire);
        Main next = new Main();
        fx(() -> next.start(new Stage()));
        assertEquals("Acme;Globex", next.autoReplyCompaniesField.getText());
        assertEquals("On it", next.autoReplyMessageArea.getText());
        assertTrue(next.showNotificationsBox.isSelected() && !next.searchUnassignedsBox.isSelected());
    }

    @Test
    void startLogsInWithTheRightPasswordOnly() throws Exception {
        // With the wrong password startJobs returns without scheduling anything; the second press
        // logs in and schedules tasks, which stop() then cancels.
        Main main = open("wrong", "", false);
        fx(main.startButton::fire);
        await(() -> main.logArea.getText().contains("Login failed: wrong e-mail or password"));
        fx(() -> {
            main.passwordField.setText("secret");
            main.startButton.fire();
        });
        await(() -> main.logArea.getText().contains("Logged in as agent@example.com"));
        main.stop();
    }

    @Test
    void unassignedTicketsAreLoggedAndQueuedOnce() throws Exception {
        Main main = open("secret", "", true);
        run(main, SearchType.UNASSIGNED);
        // A second poll re-reports the same tickets; the checks below prove they are queued only
        // once.
        run(main, SearchType.UNASSIGNED);
        await(() -> main.logArea.getText().contains(DefaultValues.unassignedNotificationMessage + ": 1002 VPN drops every hour"));
        List<String> queued = main.toBeNotifiedList.stream().map(Notification::getTicketNo).toList();
        // Only the first three are checked because tickets created by other tests are also
        // unassigned.
        assertEquals(List.of("1001", "1002", "1003"), queued.subList(0, 3));
        assertEquals(queued.size(), queued.stream().distinct().count());
    }

    @Test
    void ticketsOfAutoReplyCompaniesAreAnsweredOnce() throws Exception {
        Main main = open("secret", "Acme", false);
        run(main, SearchType.UNASSIGNED);
        // Two polls, yet each Acme ticket must get exactly one reply, which repliedTickets
        // ensures.
        run(main, SearchType.UNASSIGNED);
        await(() -> count("Reply to ticket 1001: On it") == 1 && count("Reply to ticket 1003: On it") == 1);
        assertTrue(stubOutput.stream().noneMatch(line -> line.startsWith("Reply to ticket 1002")));
    }

    @Test
    void ticketsAssignedToMeInTechnicalReviewAreLoggedAndQueued() throws Exception {
        Main main = open("secret", "", true);
        run(main, SearchType.ASSIGNEDTOME);
        await(() -> main.logArea.getText().contains(DefaultValues.assignedToMeNotificationMessage + ": 1004 Report export is empty"));
        // Only ticket 1004 matches the requested status, so 1005 must be neither logged nor
        // queued.
        assertFalse(main.logArea.getText().contains("1005"));
        assertEquals(1, main.toBeNotifiedList.size());
    }

    @Test
    void popupsShowOneAtATimeAndEachOneGoes() throws Exception {
        Main main = open("secret", "", true);
        run(main, SearchType.UNASSIGNED);
        int queued = main.toBeNotifiedList.size(), windows = Window.getWindows().size();
        run(main, SearchType.NOTIFIER);
        // The second run returns early because the first set notificationAlive, so only one window
        // opens.
        run(main, SearchType.NOTIFIER);
        await(() -> Window.getWindows().size() == windows + 1);
        await(() -> main.toBeNotifiedList.size() == queued - 1 && Window.getWindows().size() == windows);
    }

    @Test
    void eachLineOfATxtFileBecomesAnAnsweredTicket() throws Exception {
        Main main = open("secret", "", false);
        // The first line has no split character and must fail without stopping the second.
        Path file = Files.write(Files.createTempFile("tickets", ".txt"), List.of("no split char", "Disk;Disk freed"));
        main.createTicketsFromTxtRunnable.setFile(file.toFile());
        main.createTicketsFromTxtRunnable.run();
        await(() -> main.logArea.getText().contains("Could not create a ticket from \"no split char\""));
        assertCreatedAndAnswered(main, "Disk", "Disk freed");
    }

    @Test
    void eachRowOfTheTableBecomesAnAnsweredTicket() throws Exception {
        Main main = open("secret", "", false);
        // The blank first row must be skipped.
        fx(() -> main.table.getItems().setAll(new TicketRow(""), new TicketRow("Vpn;User added")));
        run(main, SearchType.CREATETICKETSFROMTABLE);
        assertCreatedAndAnswered(main, "Vpn", "User added");
    }

    static void assertCreatedAndAnswered(Main main, String subject, String message) throws Exception {
        await(() -> main.logArea.getText().contains(": " + subject + ";" + message));
        // The greedy leading .* makes the regex pick the last "Created ticket N: subject;" line in
        // the log.
        String number = main.logArea.getText().replaceAll("(?s).*Created ticket (\\d+): " + subject + ";.*", "$1");
        await(() -> count("Created ticket " + number + " for user " + DefaultValues.bimserDestekUserId + ": " + subject + " / " + message) == 1
                && count("Reply to ticket " + number + ": " + DefaultValues.automaticCreateReply) == 1);
    }
}
