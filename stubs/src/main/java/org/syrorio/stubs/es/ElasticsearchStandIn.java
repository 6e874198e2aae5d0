package org.syrorio.stubs.es;

// A stand-in for an Elasticsearch 7.17 server, for DoIndexerESImpl and its RestHighLevelClient.
// It answers the REST calls that client makes: info (GET /, HEAD /), index exists (HEAD /{index}),
// create index (PUT /{index}), index a document (PUT|POST /{index}/_doc/{id}), delete a document
// (DELETE /{index}/_doc/{id}) and search (GET|POST /{index}/_search with a query_string query,
// from/size, _source on or off, sort on _id or _score). Documents are kept in memory; each one is
// also put in an in-memory Lucene index (every JSON value under its dotted path and under "_all",
// the default field) and the query_string is run there with Lucene's query parser.
// Start: java -cp "target/classes:target/lib/*" org.syrorio.stubs.es.ElasticsearchStandIn <port>

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.ByteBuffersDirectory;

public class ElasticsearchStandIn {
    static final String VERSION = "7.17.24";

    private final HttpServer server;
    private final Analyzer analyzer = new StandardAnalyzer();
    private final Map<String, Index> indices = new HashMap<>();

    /** One index: the stored sources by id, their versions, and the Lucene index over them. */
    static class Index {
        final Map<String, String> sources = new LinkedHashMap<>();
        final Map<String, Long> versions = new HashMap<>();
        final IndexWriter writer;
        long seqNo = 0;

        Index(Analyzer analyzer) throws IOException {
            writer = new IndexWriter(new ByteBuffersDirectory(), new IndexWriterConfig(analyzer));
        }
    }

    public ElasticsearchStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ElasticsearchStandIn es = new ElasticsearchStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        es.start();
        System.out.println("Elasticsearch stand-in listening on 127.0.0.1:" + es.getPort());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<String> path = new ArrayList<>();
            for (String p : ex.getRequestURI().getRawPath().split("/"))
                if (!p.isEmpty())
                    path.add(URLDecoder.decode(p.replace("+", "%2B"), StandardCharsets.UTF_8));
            String query = ex.getRequestURI().getRawQuery();

            if (path.isEmpty()) {
                if (method.equals("HEAD"))
                    send(ex, 200, null);
                else
                    send(ex, 200, info());
                return;
            }
            String name = path.get(0);
            Index index = indices.get(name);
            if (path.size() == 1) {
                if (method.equals("HEAD")) {
                    send(ex, index == null ? 404 : 200, null);
                } else if (method.equals("PUT")) {
                    if (index != null) {
                        send(ex, 400, error("resource_already_exists_exception", "index [" + name + "] already exists", 400));
                        return;
                    }
                    indices.put(name, new Index(analyzer));
                    JsonObject res = new JsonObject();
                    res.addProperty("acknowledged", true);
                    res.addProperty("shards_acknowledged", true);
                    res.addProperty("index", name);
                    send(ex, 200, res);
                } else {
                    send(ex, 405, error("illegal_argument_exception", "method " + method + " not allowed on /" + name, 405));
                }
                return;
            }
            if (path.size() == 2 && path.get(1).equals("_search") && (method.equals("POST") || method.equals("GET"))) {
                if (index == null) {
                    send(ex, 404, error("index_not_found_exception", "no such index [" + name + "]", 404));
                    return;
                }
                send(ex, 200, search(name, index, body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject()));
                return;
            }
            if (path.size() == 3 && path.get(1).equals("_doc")) {
                String id = path.get(2);
                if (method.equals("PUT") || method.equals("POST")) {
                    if (index == null) {
                        index = new Index(analyzer);
                        indices.put(name, index);
                    }
                    boolean create = query != null && query.contains("op_type=create");
                    if (create && index.sources.containsKey(id)) {
                        send(ex, 409, error("version_conflict_engine_exception", "[" + id + "]: version conflict, document already exists", 409));
                        return;
                    }
                    boolean created = put(index, id, body);
                    send(ex, created ? 201 : 200, writeResult(name, index, id, created ? "created" : "updated"));
                } else if (method.equals("DELETE")) {
                    if (index == null) {
                        send(ex, 404, error("index_not_found_exception", "no such index [" + name + "]", 404));
                        return;
                    }
                    boolean found = index.sources.remove(id) != null;
                    if (found) {
                        index.writer.deleteDocuments(new Term("_id", id));
                        index.versions.merge(id, 1L, Long::sum);
                    }
                    send(ex, found ? 200 : 404, writeResult(name, index, id, found ? "deleted" : "not_found"));
                } else {
                    // A GET of a single document gets 405 from this stub, while Elasticsearch
                    // returns the document.
                    send(ex, 405, error("illegal_argument_exception", "method " + method + " not allowed on a document", 405));
                }
                return;
            }
            send(ex, 400, error("illegal_argument_exception", "no handler for " + method + " " + ex.getRequestURI(), 400));
        } catch (ParseException | RuntimeException e) {
            send(ex, 400, error(e instanceof ParseException ? "query_shard_exception" : "parse_exception", String.valueOf(e.getMessage()), 400));
        }
    }

    /** Stores the source under id and (re)indexes it; true if the id was new. */
    private boolean put(Index index, String id, String source) throws IOException {
        JsonElement json = JsonParser.parseString(source);
        if (!json.isJsonObject())
            throw new IllegalArgumentException("the document source is not a JSON object");
        Document doc = new Document();
        doc.add(new StringField("_id", id, Field.Store.YES));
        addFields(doc, "", json);
        index.writer.updateDocument(new Term("_id", id), doc);
        index.versions.merge(id, 1L, Long::sum);
        return index.sources.put(id, source) == null;
    }

    private void addFields(Document doc, String path, JsonElement json) {
        if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet())
                addFields(doc, path.isEmpty() ? e.getKey() : path + "." + e.getKey(), e.getValue());
        } else if (json.isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray())
                addFields(doc, path, e);
        } else if (json.isJsonPrimitive()) {
            String value = json.getAsString();
            // Every primitive, numbers and booleans included, is indexed here as analysed text.
            // Elasticsearch's dynamic mapping gives numbers and booleans their own field types, so
            // in this stub a range query on a number compares terms as text.
            doc.add(new TextField(path, value, Field.Store.NO));
            doc.add(new TextField("_all", value, Field.Store.NO));
        }
    }

    private JsonObject search(String name, Index index, JsonObject req) throws IOException, ParseException {
        int from = req.has("from") ? req.get("from").getAsInt() : 0;
        int size = req.has("size") ? req.get("size").getAsInt() : 10;
        JsonElement sourceOpt = req.get("_source");
        // Only a literal false turns the source off here. Any other value, such as an includes or
        // excludes filter, returns the whole source, where Elasticsearch would filter it.
        boolean withSource = sourceOpt == null || !(sourceOpt.isJsonPrimitive() && !sourceOpt.getAsBoolean());

        org.apache.lucene.search.Query query = new org.apache.lucene.search.MatchAllDocsQuery();
        JsonObject q = req.has("query") ? req.getAsJsonObject("query") : null;
        if (q != null && q.has("query_string")) {
            JsonObject qs = q.getAsJsonObject("query_string");
            String field = qs.has("default_field") && !qs.get("default_field").getAsString().equals("*")
                    ? qs.get("default_field").getAsString() : "_all";
            QueryParser parser = new QueryParser(field, analyzer);
            parser.setAllowLeadingWildcard(true);
            if (qs.has("default_operator") && qs.get("default_operator").getAsString().equalsIgnoreCase("and"))
                parser.setDefaultOperator(QueryParser.Operator.AND);
            query = parser.parse(qs.get("query").getAsString());
        } else if (q != null && !q.has("match_all")) {
            // Query types other than query_string and match_all get a 400 here, while
            // Elasticsearch accepts many more.
            throw new IllegalArgumentException("unsupported query " + q.keySet());
        }

        List<String[]> hits = new ArrayList<>(); // {id, score}
        // The reader is opened from the writer, so a search sees every write at once;
        // Elasticsearch shows writes to search only after a refresh.
        try (DirectoryReader reader = DirectoryReader.open(index.writer)) {
            IndexSearcher searcher = new IndexSearcher(reader);
            for (ScoreDoc sd : searcher.search(query, Math.max(1, reader.maxDoc())).scoreDocs)
                hits.add(new String[]{searcher.doc(sd.doc).get("_id"), Float.toString(sd.score)});
        }
        String sortById = sortOnId(req.get("sort"));
        if (sortById != null) {
            Comparator<String[]> byId = Comparator.comparing(h -> h[0]);
            hits.sort(sortById.equals("desc") ? byId.reversed() : byId);
        }

        JsonArray hitArray = new JsonArray();
        float maxScore = 0;
        for (String[] h : hits)
            maxScore = Math.max(maxScore, Float.parseFloat(h[1]));
        // from + size is not limited here, while Elasticsearch rejects windows beyond
        // index.max_result_window, 10000 by default.
        for (int i = from; i < Math.min(hits.size(), from + size); i++) {
            String[] h = hits.get(i);
            JsonObject hit = new JsonObject();
            hit.addProperty("_index", name);
            hit.addProperty("_type", "_doc");
            hit.addProperty("_id", h[0]);
            if (sortById == null)
                hit.addProperty("_score", Float.parseFloat(h[1]));
            else
                hit.add("_score", JsonNull.INSTANCE);
            if (withSource)
                hit.add("_source", JsonParser.parseString(index.sources.get(h[0])));
            if (sortById != null) {
                JsonArray sortValues = new JsonArray();
                sortValues.add(h[0]);
                hit.add("sort", sortValues);
            }
            hitArray.add(hit);
        }
        JsonObject total = new JsonObject();
        total.addProperty("value", hits.size());
        // The total here is always the exact count with relation eq. By default Elasticsearch
        // counts exactly only up to 10000 hits and reports gte beyond that.
        total.addProperty("relation", "eq");
        JsonObject hitsObj = new JsonObject();
        hitsObj.add("total", total);
        if (sortById == null && !hits.isEmpty())
            hitsObj.addProperty("max_score", maxScore);
        else
            hitsObj.add("max_score", JsonNull.INSTANCE);
        hitsObj.add("hits", hitArray);

        JsonObject res = new JsonObject();
        // took is always 1 here, instead of the measured time.
        res.addProperty("took", 1);
        res.addProperty("timed_out", false);
        res.add("_shards", shards(1, true));
        res.add("hits", hitsObj);
        return res;
    }

    /** Returns "asc" or "desc" when the sort is on _id; null to keep the score order. */
    private static String sortOnId(JsonElement sort) {
        if (sort == null)
            return null;
        JsonArray list = sort.isJsonArray() ? sort.getAsJsonArray() : new JsonArray();
        if (!sort.isJsonArray())
            list.add(sort);
        // A sort entry on any field other than _id is skipped, so the hits keep score order, where
        // Elasticsearch would sort on that field.
        for (JsonElement s : list) {
            if (s.isJsonPrimitive() && s.getAsString().equals("_id"))
                return "asc";
            if (s.isJsonObject() && s.getAsJsonObject().has("_id")) {
                JsonElement o = s.getAsJsonObject().get("_id");
                if (o.isJsonPrimitive())
                    return o.getAsString();
                return o.getAsJsonObject().has("order") ? o.getAsJsonObject().get("order").getAsString() : "asc";
            }
        }
        return null;
    }

    private static JsonObject writeResult(String name, Index index, String id, String result) {
        JsonObject res = new JsonObject();
        res.addProperty("_index", name);
        res.addProperty("_type", "_doc");
        res.addProperty("_id", id);
        res.addProperty("_version", index.versions.getOrDefault(id, 1L));
        res.addProperty("result", result);
        res.add("_shards", shards(1, false));
        res.addProperty("_seq_no", index.seqNo++);
        res.addProperty("_primary_term", 1);
        return res;
    }

    private static JsonObject shards(int total, boolean withSkipped) {
        JsonObject s = new JsonObject();
        s.addProperty("total", total);
        s.addProperty("successful", total);
        if (withSkipped)
            s.addProperty("skipped", 0);
        s.addProperty("failed", 0);
        return s;
    }

    private static JsonObject info() {
        JsonObject version = new JsonObject();
        version.addProperty("number", VERSION);
        version.addProperty("build_flavor", "default");
        version.addProperty("build_type", "tar");
        version.addProperty("build_hash", "standin");
        version.addProperty("build_date", "2024-09-11T00:00:00.000Z");
        version.addProperty("build_snapshot", false);
        version.addProperty("lucene_version", org.apache.lucene.util.Version.LATEST.toString());
        version.addProperty("minimum_wire_compatibility_version", "6.8.0");
        version.addProperty("minimum_index_compatibility_version", "6.0.0-beta1");
        JsonObject res = new JsonObject();
        res.addProperty("name", "standin");
        res.addProperty("cluster_name", "elasticsearch");
        res.addProperty("cluster_uuid", "standin-cluster");
        res.add("version", version);
        res.addProperty("tagline", "You Know, for Search");
        return res;
    }

    private static JsonObject error(String type, String reason, int status) {
        JsonObject cause = new JsonObject();
        cause.addProperty("type", type);
        cause.addProperty("reason", reason);
        JsonArray rootCause = new JsonArray();
        rootCause.add(cause.deepCopy());
        JsonObject err = cause.deepCopy();
        err.add("root_cause", rootCause);
        JsonObject res = new JsonObject();
        res.add("error", err);
        res.addProperty("status", status);
        return res;
    }

    private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        ex.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        if (body == null || ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }
}
