/*
 * Stand-in for the app's PHP back end (easytrack_login.php, easytrack_search.php,
 * easytrack_fiche.php, easytrack_getCity.php), for running and testing the app on this machine.
 * Every answer is computed from stubs/backend/data.json and the request. It speaks plain HTTP on a
 * socket because the JDK's com.sun.net.httpserver rewrites "Set-Cookie" as "Set-cookie", which the
 * app's exact header lookup would miss.
 */
package backend;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;
import java.util.zip.GZIPOutputStream;

import org.json.*;

public class BackendServer {

    private static final DateTimeFormatter SLASH = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter DOT = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter SORT = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final String[] STEP_LABELS = {"Picked up", "In transit", "Out for delivery", "Delivered"};
    private static final String[] STEP_ICONS = {"Step_Pickup", "Step_Transit", "Step_Delivery", "Step_Delivered"};

    private static ServerSocket server;
    private final JSONObject data;

    BackendServer(JSONObject data) {
        this.data = data;
    }

    /** Port named by url_php in the app's strings.xml. */
    public static int portFromStrings() throws IOException {
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("name=\"url_php\">http://localhost:(\\d+)/").matcher(strings);
        if (!m.find())
            throw new IOException("url_php names no localhost port");
        return Integer.parseInt(m.group(1));
    }

    /** Starts the server in the background once; a later call does nothing. */
    public static synchronized void start(int port) throws IOException, JSONException {
        if (server != null)
            return;
        BackendServer backend = new BackendServer(new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8)));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> backend.serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "backend-stub");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : portFromStrings();
        start(port);
        System.out.println("Back-end stand-in on http://localhost:" + port + "/ (Ctrl-C to stop)");
        Thread.currentThread().join();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            new DataInputStream(in).readFully(body);
            String path = requestLine[1];
            String host = headers.getOrDefault("host", "localhost");
            OutputStream out = s.getOutputStream();

            Matcher bl = Pattern.compile("/bl/(\\w+)\\.html").matcher(path);
            JSONObject sh = bl.matches() ? shipment(bl.group(1)) : null;
            if (sh != null && sh.getBoolean("bl")) {
                String page = "<html><body><h1>Delivery note " + sh.getString("ref_exped") + "</h1><p>"
                        + sh.getJSONObject("dest").getString("nom") + "</p></body></html>";
                respond(out, "200 OK", "text/html", page.getBytes(StandardCharsets.UTF_8), "");
                return;
            }
            JSONObject request;
            try {
                // Only the text after the first '=' is URL-decoded and parsed as JSON, whereas
                // PHP's $_POST splits the body on '&' into separate fields; a body with a single
                // field gives the same result, but any field after it stays in the text handed to
                // the JSON parser.
                String form = new String(body, StandardCharsets.UTF_8);
                // Le champ jsonString est décodé comme PHP décode $_POST
                request = new JSONObject(URLDecoder.decode(form.substring(form.indexOf('=') + 1), "UTF-8"));
            } catch (JSONException | IllegalArgumentException | StringIndexOutOfBoundsException e) {
                request = null;
            }
            switch (path) {
                case "/easytrack_login.php":
                    String[] cookie = {""};
                    byte[] login = login(request, cookie).toString().getBytes(StandardCharsets.UTF_8);
                    respond(out, "200 OK", "application/json", login, cookie[0]);
                    break;
                case "/easytrack_search.php":
                    respondGzip(out, request == null ? error("BAD_JSON") : search(request, host));
                    break;
                case "/easytrack_fiche.php":
                    respondGzip(out, request == null ? error("BAD_JSON") : fiche(request, host));
                    break;
                case "/easytrack_getCity.php":
                    respondGzip(out, request == null ? error("BAD_JSON") : cities(request));
                    break;
                default:
                    respond(out, "404 Not Found", "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), "");
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
            if (c != '\r')
                line.append((char) c);
        return line.toString();
    }

    private static void respond(OutputStream out, String status, String type, byte[] body, String extraHeader) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "; charset=UTF-8\r\n" + extraHeader
                + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private static void respondGzip(OutputStream out, JSONObject json) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        respond(out, "200 OK", "application/json", zipped.toByteArray(), "Content-Encoding: gzip\r\n");
    }

    private static JSONObject error(String code) throws JSONException {
        return new JSONObject().put("error", code);
    }

    /** A request value ("" when absent). */
    private static String param(JSONObject request, String key) {
        return request.optString(key);
    }

    // easytrack_login.php ####################################################################

    private JSONObject login(JSONObject request, String[] cookie) throws JSONException {
        if (request == null)
            return error("BAD_JSON");
        JSONArray customers = data.getJSONArray("customers");
        for (int i = 0; i < customers.length(); i++) {
            JSONObject c = customers.getJSONObject(i);
            if (!c.getString("login").equals(param(request, "login")))
                continue;
            if (!c.getString("password").equals(param(request, "password")))
                return error("ERR_PWD");
            cookie[0] = "Set-Cookie: PHPSESSID=" + UUID.randomUUID().toString().replace("-", "") + "; path=/\r\n";
            LocalDate today = LocalDate.now();
            JSONObject answer = new JSONObject();
            for (String key : new String[]{"id_tiers", "login", "num_tiers", "commercial", "mail_com", "mapEntity",
                    "crit_colis", "pays_defaut", "dateInitMonth", "commercial_agences", "contacts_spe"})
                answer.put(key, c.get(key));
            answer.put("datedeb_defaut", today.minusDays(c.getInt("days_back")).format(DOT));
            answer.put("datefin_defaut", today.format(DOT));
            answer.put("listCountry", data.getJSONArray("countries"));
            return answer;
        }
        return error("ERR_LOGIN");
    }

    // easytrack_search.php ###################################################################

    private JSONObject search(JSONObject request, String host) throws JSONException {
        String refClient = param(request, "ref_client");
        String numTiers = "";
        // Lien simple : ref_client = simple/<num_tiers>/<ref_client>
        String[] simple = refClient.split("/");
        if (simple.length == 3 && simple[0].equals("simple")) {
            numTiers = simple[1];
            refClient = simple[2];
        }
        String idTiers = param(request, "id_tiers");
        LocalDate from = parseDate(param(request, "date_deb"));
        LocalDate to = parseDate(param(request, "date_fin"));

        List<JSONObject> found = new ArrayList<>();
        JSONArray shipments = data.getJSONArray("shipments");
        for (int i = 0; i < shipments.length(); i++) {
            JSONObject s = shipments.getJSONObject(i);
            JSONObject dest = s.getJSONObject("dest");
            LocalDate exped = shipDate(s);
            if (matches(idTiers, s.getString("id_tiers")) && matches(numTiers, customerNum(s))
                    && matches(refClient, s.getString("ref_client"))
                    && matches(param(request, "num_recep"), s.getString("num_recep"))
                    && matches(param(request, "ref_interne"), s.getString("ref_interne"))
                    && matches(param(request, "ref_dest"), s.getString("ref_dest"))
                    && matches(param(request, "code_pays"), dest.getString("pays"))
                    && matches(param(request, "code_postal"), dest.getString("cp"))
                    && (param(request, "ville").isEmpty() || param(request, "ville").equalsIgnoreCase(dest.getString("ville")))
                    && (param(request, "num_colis").isEmpty() || hasParcel(s, param(request, "num_colis")))
                    && (from == null || !exped.isBefore(from)) && (to == null || !exped.isAfter(to)))
                found.add(s);
        }
        if (found.isEmpty())
            return error("NO_RESULT");
        if (found.size() > data.getInt("max_results"))
            return error("TOO_MANY_RESULT");
        if (found.size() == 1)
            return detail(found.get(0), param(request, "colis_detail"), host);

        boolean detailed = param(request, "display_detail").equals("true");
        JSONArray results = new JSONArray();
        for (JSONObject s : found) {
            JSONObject dest = s.getJSONObject("dest");
            LocalDate exped = shipDate(s);
            String delivered = stepDate(s, 4);
            JSONObject row = new JSONObject()
                    .put("num_envoi", s.getString("num_envoi"))
                    .put("dest", dest.getString("nom"))
                    .put("code_postal", dest.getString("cp"))
                    .put("code_pays", dest.getString("pays"))
                    .put("date_exped", exped.format(SLASH))
                    .put("date_exped_tri", exped.format(SORT))
                    .put("cloture", delivered.isEmpty() ? "FALSE" : "TRUE");
            if (detailed) {
                row.put("num_recep", s.getString("num_recep"))
                        .put("ref_exped", s.getString("ref_exped"))
                        .put("nb_colis", String.valueOf(s.getJSONArray("colis").length()))
                        .put("poids", s.getString("poids"))
                        .put("date_liv", delivered)
                        .put("date_liv_prevu", delivered.isEmpty() ? exped.plusDays(s.getInt("delai")).format(SLASH) : "");
            }
            results.put(row);
        }
        return new JSONObject().put("results", results);
    }

    private static boolean matches(String criterion, String value) {
        return criterion.isEmpty() || criterion.equals(value);
    }

    private static boolean hasParcel(JSONObject s, String numColis) throws JSONException {
        JSONArray colis = s.getJSONArray("colis");
        for (int i = 0; i < colis.length(); i++)
            if (colis.getJSONObject(i).getString("num_colis").equals(numColis))
                return true;
        return false;
    }

    private String customerNum(JSONObject s) throws JSONException {
        JSONArray customers = data.getJSONArray("customers");
        for (int i = 0; i < customers.length(); i++)
            if (customers.getJSONObject(i).getString("id_tiers").equals(s.getString("id_tiers")))
                return customers.getJSONObject(i).getString("num_tiers");
        return "";
    }

    private static LocalDate parseDate(String date) {
        return date.isEmpty() ? null : LocalDate.parse(date, SLASH);
    }

    private static LocalDate shipDate(JSONObject s) throws JSONException {
        return LocalDate.now().minusDays(s.getInt("days_ago"));
    }

    private static LocalDate eventDate(JSONObject s, JSONObject event) throws JSONException {
        return shipDate(s).plusDays(event.getInt("day"));
    }

    /** Date of the shipment's event at that step, or "" when the step is not reached. */
    private static String stepDate(JSONObject s, int step) throws JSONException {
        JSONObject event = stepEvent(s, step);
        return event == null ? "" : eventDate(s, event).format(SLASH);
    }

    private static JSONObject stepEvent(JSONObject s, int step) throws JSONException {
        JSONArray events = s.getJSONArray("events");
        for (int i = 0; i < events.length(); i++)
            if (events.getJSONObject(i).getInt("step") == step)
                return events.getJSONObject(i);
        return null;
    }

    // easytrack_fiche.php ####################################################################

    private JSONObject shipment(String numEnvoi) {
        JSONArray shipments = data.optJSONArray("shipments");
        for (int i = 0; i < shipments.length(); i++)
            if (shipments.optJSONObject(i).optString("num_envoi").equals(numEnvoi))
                return shipments.optJSONObject(i);
        return null;
    }

    private JSONObject fiche(JSONObject request, String host) throws JSONException {
        JSONObject s = shipment(param(request, "num_envoi"));
        return s == null ? error("ERR_NUMENVOI") : detail(s, param(request, "colis_detail"), host);
    }

    private JSONObject detail(JSONObject s, String colisDetail, String host) throws JSONException {
        JSONObject exped = s.getJSONObject("exped");
        JSONObject dest = s.getJSONObject("dest");
        String delivered = stepDate(s, 4);
        JSONObject d = new JSONObject();
        for (String key : new String[]{"num_envoi", "ref_interne", "ref_exped", "ref_dest", "ref_corresp", "num_camion",
                "num_recep", "num_bordereau", "poids", "volume", "mplancher", "instructions"})
            d.put(key, s.getString(key));
        d.put("lien_BL", s.getBoolean("bl") ? "http://" + host + "/bl/" + s.getString("num_envoi") + ".html" : "");
        d.put("BL_externe", s.getString("bl_externe"));
        for (String key : new String[]{"nom", "cp", "ville", "pays"}) {
            d.put("exped_" + key, exped.getString(key));
            d.put("dest_" + key, dest.getString(key));
        }
        d.put("date_arrive", delivered);
        d.put("date_liv_prevue", delivered.isEmpty() ? shipDate(s).plusDays(s.getInt("delai")).format(SLASH) : "");

        // Une étape par groupe 1 à 4, remplie (ece/ecj) quand l'expédition l'a atteinte
        JSONArray easycons = new JSONArray();
        for (int step = 1; step <= 4; step++) {
            JSONObject event = stepEvent(s, step);
            boolean incident = event != null && !event.getString("code_justif").equals("CFM");
            easycons.put(new JSONObject()
                    .put("grp", step)
                    .put("lib", STEP_LABELS[step - 1])
                    .put("eit", event == null ? "" : event.getString("description"))
                    .put("ece", event == null ? "" : event.getString("code_situation"))
                    .put("ecj", event == null ? "" : event.getString("code_justif"))
                    .put("eid", event == null ? "" : eventDate(s, event).format(SLASH) + " " + event.getString("heure"))
                    .put("eitc", incident ? "step_late" : event == null ? "step_pending" : "step_done")
                    .put("ico", STEP_ICONS[step - 1])
                    .put("icm", incident ? "warn_alert" : ""));
        }
        d.put("easycons", easycons);

        JSONArray events = s.getJSONArray("events");
        JSONArray tracking = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            tracking.put(new JSONObject()
                    .put("date_evt", eventDate(s, e).format(SLASH))
                    .put("heure_evt", e.getString("heure"))
                    .put("code_situation", e.getString("code_situation"))
                    .put("code_justif", e.getString("code_justif"))
                    .put("description", e.getString("description"))
                    .put("commentaires", e.getString("commentaires")));
        }
        d.put("tracking", tracking);

        // Colisage : nombre de colis par type et nature ; détail par colis sur demande ("O")
        JSONArray colis = s.getJSONArray("colis");
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int i = 0; i < colis.length(); i++) {
            JSONObject c = colis.getJSONObject(i);
            counts.merge(c.getString("type_colis") + "\n" + c.getString("nature_colis"), 1, Integer::sum);
        }
        JSONArray colisage = new JSONArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            String[] typeNature = e.getKey().split("\n");
            colisage.put(new JSONObject().put("nb_colis", String.valueOf(e.getValue()))
                    .put("type_colis", typeNature[0]).put("nature_colis", typeNature[1]));
        }
        d.put("colisage", colisage);
        JSONArray detailColisage = new JSONArray();
        if (colisDetail.equals("O")) {
            JSONObject last = events.getJSONObject(events.length() - 1);
            for (int i = 0; i < colis.length(); i++)
                detailColisage.put(new JSONObject()
                        .put("date", eventDate(s, last).format(SLASH))
                        .put("num_colis", colis.getJSONObject(i).getString("num_colis"))
                        .put("code_justif", last.getString("code_justif"))
                        .put("code_situation", last.getString("code_situation"))
                        .put("commentaire", last.getString("commentaires")));
        }
        d.put("detail_colisage", detailColisage);
        return d;
    }

    // easytrack_getCity.php ##################################################################

    private JSONObject cities(JSONObject request) throws JSONException {
        String iso = param(request, "paysISO");
        String cp = param(request, "codePostal");
        String ville = param(request, "ville").toLowerCase();
        JSONArray list = new JSONArray();
        JSONArray cities = data.getJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) {
            JSONObject c = cities.getJSONObject(i);
            if (c.getString("pays").equals(iso) && c.getString("cp").startsWith(cp)
                    && c.getString("nom").toLowerCase().startsWith(ville))
                list.put(new JSONObject().put("nom", c.getString("nom")).put("cp", c.getString("cp")));
        }
        return new JSONObject().put("listeVille", list);
    }
}
