// Stand-in for the helpdesk web application (helpdesk.example) that Back end talks to; it is not the real server.
// It serves, in memory and on a loopback port, only the addresses that com.elvabex.Main calls, for one account, with
// the tickets of stubs/tickets.txt, and prints each ticket it creates and each reply it stores. From the project's root:
//   java stubs/HelpdeskStub.java PORT EMAIL PASSWORD

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class HelpdeskStub {
    static class Ticket {
        final String number, assignee, status, company, subject, id = UUID.randomUUID().toString();
        String uploadGuid = "";
        final List<String> messages = new ArrayList<>();

        Ticket(String... fields) {
            number = fields[0];
            assignee = fields[1];
            status = fields[2];
            company = fields[3];
            subject = fields[4];
            tickets.add(this);
        }
    }

    static final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    static final List<Ticket> tickets = new ArrayList<>();
    static final Set<String> sessions = new HashSet<>();
    static String email, password;

    public static void main(String[] args) throws IOException {
        email = args[1];
        password = args[2];
        for (String line : Files.readAllLines(Path.of("stubs/tickets.txt")))
            if (!line.startsWith("#"))
                new Ticket(line.split(";", 5));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", HelpdeskStub::handle);
        server.start();
        out.println("Helpdesk stand-in at http://127.0.0.1:" + args[0] + " with " + tickets.size() + " tickets");
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2)
                parameters.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        String session = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).replaceAll(".*SessionId=([^;]*).*", "$1");
        Ticket ticket = null;
        for (Ticket each : tickets)
            if (each.number.equals(parameters.get("initialId")) || each.id.equals(parameters.get("id")))
                ticket = each;
        int status = 200;
        String response = "<html><body>";
        StringBuilder found = new StringBuilder();
        if (path.equals("/") && exchange.getRequestMethod().equals("POST")) {
            if (email.equals(parameters.get("email")) && password.equals(parameters.get("password"))) {
                session = UUID.randomUUID().toString();
                sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", "SessionId=" + session + "; Path=/");
                response += "Welcome";
            } else
                response += "<form method=\"post\"><div class=\"loginWarn\">Wrong e-mail or password</div></form>";
        } else if (!sessions.contains(session)) {
            status = 404;
            response += "<h2>HTTP 404. The resource cannot be found.</h2>";
        } else if (path.equals("/Support/Tickets.aspx")) {
            for (Ticket each : tickets)
                if (each.assignee.equals("-"))
                    found.append("<tr class=\"DataGridRow\"><td>" + each.number + "</td><td>" + each.subject + "</td><td>" + each.company + "</td></tr>");
            response += "<table>" + found + "</table>";
        } else if (path.equals("/api/Search/GetSearchData")) {
            for (Ticket each : tickets)
                if (each.assignee.equals("me") && each.status.equals(parameters.get("status")))
                    found.append((found.length() == 0 ? "" : ",") + "{\"ticketNo\":" + json(each.number) + ",\"subject\":" + json(each.subject) + "}");
            response = "[" + found + "]";
        } else if (path.equals("/api/Tickets/QuickFind") && ticket != null) {
            ticket.uploadGuid = UUID.randomUUID().toString();
            response += "<h1>" + ticket.subject + "</h1><script>ticketsForm.id = '" + ticket.id + "';\nticketsForm.lastUploadGuid = '"
                    + ticket.uploadGuid + "';</script>";
        } else if (path.equals("/api/Tickets/ReplyTicket") && ticket != null && ticket.uploadGuid.equals(parameters.get("uploadGuid"))) {
            ticket.messages.add(parameters.get("message"));
            out.println("Reply to ticket " + ticket.number + ": " + parameters.get("message"));
            response = "{\"result\":true}";
        } else if (path.equals("/api/Tickets/CreateTicket")) {
            String number = Integer.parseInt(tickets.get(tickets.size() - 1).number) + 1 + "";
            new Ticket(number, "-", "1", "-", parameters.get("subject")).messages.add(parameters.get("message"));
            out.println("Created ticket " + number + " for user " + parameters.get("userId") + ": " + parameters.get("subject") + " / " + parameters.get("message"));
            response = "{\"ticketNo\":" + json(number) + "}";
        } else {
            status = 404;
            response += "Not found";
        }
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", (response.startsWith("<") ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
