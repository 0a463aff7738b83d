/*
 * Stand-in for the taxi company's SOAP web service (TaxiWebService.asmx), which can't be had here.
 * It answers the app's five methods from a data file (stubs/webservice/taxi-data.xml), looking the
 * rows up by the request's company name, telephone or job ID, and serves the company logo from
 * stubs/webservice/logo.png. A cancel changes the job's status in memory, so later calls see it.
 * It is reached through the JVM's HTTP proxy settings and answers whatever host name a request
 * names. Compiled with the tests only.
 */
package org.tempuri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class TaxiWebService {

    public static final String DIRECTORY = "stubs/webservice";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    /** The status a cancelled job gets: a closed one, at which the app stops following the job. */
    private static final String CANCELLED = "9";

    private final Document data;
    private final HttpServer server;

    public TaxiWebService(File dataFile) throws Exception {
        data = builder().parse(dataFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in with the sample data and points the JVM's HTTP proxy at it. */
    public static TaxiWebService startAsProxy() throws Exception {
        TaxiWebService service = new TaxiWebService(new File(DIRECTORY, "taxi-data.xml"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.server.getAddress().getPort()));
        return service;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "text/xml; charset=utf-8";
        byte[] body;
        try (InputStream request = exchange.getRequestBody()) {
            if (exchange.getRequestURI().getPath().endsWith(".png")) {
                type = "image/png";
                body = Files.readAllBytes(new File(DIRECTORY, "logo.png").toPath());
            } else {
                body = answer(request).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e))
                    + "</faultstring></soap:Fault>").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(InputStream request) throws Exception {
        Element call = firstChild(builder().parse(request).getElementsByTagNameNS(SOAP_NS, "Body").item(0));
        String method = call.getLocalName();
        String result;
        switch (method) {
            case "GetCompanyInfo":
                result = dataSet(rows("Companies", "companyName", text(call, "strCompanyName")));
                break;
            case "Client_GetClientAppEnable":
                List<Element> clients = rows("Clients", "telephone", text(call, "telephone"));
                String enabled = clients.isEmpty() ? "true" : text(clients.get(0), "ClientAppEnabled");
                result = "<NewDataSet>" + (enabled.isEmpty() ? "" : "<Table><ClientAppEnabled>" + enabled
                        + "</ClientAppEnabled></Table>") + "</NewDataSet>";
                break;
            case "Client_GetCurrentJob":
                result = dataSet(rows("CurrentJobs", "telephone1", text(call, "telephone")));
                break;
            case "Client_GetRecentJobs":
                result = dataSet(rows("RecentJobs", "telephone1", text(call, "telephone")));
                break;
            case "Client_CancelTaxi":
                result = "<NewDataSet>" + cancel(text(call, "intJob")) + "</NewDataSet>";
                break;
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
        return envelope("<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + escape(result)
                + "</" + method + "Result></" + method + "Response>");
    }

    /** Closes the job if it is open (status other than 1, 3, 7 and 9); a Result element says it was. */
    private String cancel(String jobId) {
        for (Element job : rows("CurrentJobs", "pkJob", jobId)) {
            if (!text(job, "fkJobStatus").matches("[1379]")) {
                job.getElementsByTagName("fkJobStatus").item(0).setTextContent(CANCELLED);
                return "<Table><Result>" + jobId + "</Result></Table>";
            }
        }
        return "";
    }

    /** The rows of a data section whose field holds the value. */
    private List<Element> rows(String section, String field, String value) {
        List<Element> rows = new ArrayList<>();
        for (Node row = data.getElementsByTagName(section).item(0).getFirstChild(); row != null; row = row.getNextSibling()) {
            if (row instanceof Element && text((Element) row, field).equals(value)) {
                rows.add((Element) row);
            }
        }
        return rows;
    }

    private static String dataSet(List<Element> rows) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter xml = new StringWriter().append("<NewDataSet>");
        for (Element row : rows) {
            transformer.transform(new DOMSource(row), new StreamResult(xml));
        }
        return xml.append("</NewDataSet>").toString();
    }

    private static String text(Element parent, String name) {
        Node node = parent.getElementsByTagNameNS("*", name).item(0);
        return node == null ? "" : node.getTextContent().trim();
    }

    private static Element firstChild(Node parent) {
        Node child = parent.getFirstChild();
        while (!(child instanceof Element)) {
            child = child.getNextSibling();
        }
        return (Element) child;
    }

    private static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
