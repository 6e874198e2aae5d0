/*
 * Keeps one IndexWriter over a Lucene directory for the object's lifetime. indexJson builds a
 * document from the JSON, learns whether the handle already existed, then replaces it and commits.
 * search opens a near-real-time reader on the same writer, collects every match, sorts in memory
 * when sort fields are given and cuts out the requested page. deleteDigitalObject removes by the
 * exact _id term and commits, so each change is visible to the next search.
 */
package org.syrorio.doip.implementation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.doip.core.model.metadata.SearchResult;
import org.syrorio.doip.core.utils.DoipGson;

/**
 * A DoIndexer on a Lucene index kept in a directory. Each document's JSON is stored whole, and every JSON value
 * is indexed under its dotted path (e.g. attributes.title) and under "_all", the default field of a query, so
 * a query string works as in Elasticsearch's query_string ("apple", "attributes.title:apple AND type:*").
 */
public class DoIndexerLuceneImpl implements DoIndexer {
    Logger logger = Logger.getLogger(DoIndexerLuceneImpl.class);
    Analyzer analyzer = new StandardAnalyzer();
    IndexWriter writer;

    public DoIndexerLuceneImpl(String indexDir) {
        try {
            // The writer holds the directory's write lock, so a second indexer on the same folder
            // fails here as an IllegalStateException.
            writer = new IndexWriter(FSDirectory.open(Paths.get(indexDir)), new IndexWriterConfig(analyzer));
        } catch (IOException e) {
            throw new IllegalStateException("cannot open the index at " + indexDir, e);
        }
    }

    @Override
    public boolean indexDigitalObject(DigitalObject doc) throws IOException {
        // The object's id becomes the handle, and the whole object, serialized with the DOIP Gson,
        // is the stored JSON.
        return indexJson(doc.id, DoipGson.getDoipGson().toJson(doc));
    }

    /** Indexes the JSON object doc under handle, replacing what was there; true if handle was new. */
    @Override
    public boolean indexJson(String handle, String doc) throws IOException {
        Document d = new Document();
        // A StringField is not tokenized, so the TermQuery on _id matches the handle exactly.
        d.add(new StringField("_id", handle, Field.Store.YES));
        d.add(new StoredField("_source", doc));
        addFields(d, "", JsonParser.parseString(doc));
        boolean created;
        try (DirectoryReader reader = DirectoryReader.open(writer)) {
            // Counted before the update; a reader opened from the writer also sees uncommitted
            // changes.
            created = new IndexSearcher(reader).count(new TermQuery(new Term("_id", handle))) == 0;
        }
        writer.updateDocument(new Term("_id", handle), d);
        writer.commit();
        return created;
    }

    /**
     * Walks the JSON: object keys extend the dotted path, array items keep their parent's path,
     * and JSON null adds nothing. E.g. {"attributes":{"tags":["a","b"]}} adds "a" and "b" under
     * attributes.tags and under _all.
     */
    private void addFields(Document d, String path, JsonElement json) {
        if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet())
                addFields(d, path.isEmpty() ? e.getKey() : path + "." + e.getKey(), e.getValue());
        } else if (json.isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray())
                addFields(d, path, e);
        } else if (json.isJsonPrimitive()) {
            d.add(new TextField(path, json.getAsString(), Field.Store.NO));
            d.add(new TextField("_all", json.getAsString(), Field.Store.NO));
        }
    }

    /**
     * Pages as DoIndexerESImpl does: pageSize hits from pageNum * pageSize, 500 for no (0) or a negative pageSize. Type "id"
     * gives the ids only, any other the stored objects. Sort fields are "path:ASC" or "path:DESC" ("id" is the
     * object's id); without them the best match comes first.
     */
    @Override
    public SearchResult search(SearchParameter searchParameter) throws IOException {
        if (searchParameter == null)
            searchParameter = SearchParameter.getDefaultParameter();
        // E.g. pageSize 10 and pageNum 2 give size 10 and from 20, so hits 20 to 29; pageSize 0
        // gives up to 500 hits from 0, whatever pageNum is.
        int size = searchParameter.pageSize <= 0 ? 500 : searchParameter.pageSize;
        int from = searchParameter.pageSize > 0 ? searchParameter.pageNum * searchParameter.pageSize : 0;
        Query query;
        String q = searchParameter.query == null ? "" : searchParameter.query.trim();
        // An empty, blank or lone "*" query matches every document.
        if (q.isEmpty() || q.equals("*")) {
            query = new MatchAllDocsQuery();
        } else {
            QueryParser parser = new QueryParser("_all", analyzer);
            // Without this, the parser refuses leading wildcards such as "*pple".
            parser.setAllowLeadingWildcard(true);
            try {
                query = parser.parse(q);
            } catch (ParseException e) {
                throw new IOException("invalid query: " + q, e);
            }
        }

        List<Map.Entry<String, JsonObject>> hits = new ArrayList<>();
        try (DirectoryReader reader = DirectoryReader.open(writer)) {
            IndexSearcher searcher = new IndexSearcher(reader);
            // Asks for every document in the index so that sorting and paging run over all hits;
            // the count is at least 1 because Lucene does not accept a top-n of zero.
            for (ScoreDoc sd : searcher.search(query, Math.max(1, reader.maxDoc())).scoreDocs) {
                Document d = searcher.doc(sd.doc);
                // The stored _source must be a JSON object, or getAsJsonObject throws.
                hits.add(Map.entry(d.get("_id"), JsonParser.parseString(d.get("_source")).getAsJsonObject()));
            }
        }
        Comparator<Map.Entry<String, JsonObject>> order = null;
        for (String sortField : searchParameter.sortFields) {
            // Split on ":", so "attributes.title:DESC" gives a path and a direction; a missing or
            // unknown direction sorts ascending.
            String[] f = sortField.split(":");
            Comparator<Map.Entry<String, JsonObject>> c = Comparator.comparing(
                    h -> f[0].equals("id") ? h.getKey() : valueAt(h.getValue(), f[0]),
                    Comparator.nullsLast(Comparator.naturalOrder()));
            if (f.length > 1 && f[1].equalsIgnoreCase("DESC"))
                c = c.reversed();
            // Each later field only breaks ties left by the earlier ones.
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null)
            hits.sort(order);

        SearchResult searchResult = new SearchResult();
        // A start beyond the last hit returns an empty result with size 0.
        for (int i = from; i < Math.min(hits.size(), from + size); i++) {
            if ("id".equals(searchParameter.type))
                searchResult.addItem(hits.get(i).getKey());
            else
                searchResult.addItem(hits.get(i).getValue());
            searchResult.size++;
        }
        logger.info("search \"" + q + "\": " + hits.size() + " hits, " + searchResult.size + " returned");
        return searchResult;
    }

    /**
     * Returns the primitive at a dotted path as a string. Returns null when a step is missing or
     * is not an object, or when the end is an object or array.
     */
    private static String valueAt(JsonObject o, String path) {
        JsonElement e = o;
        for (String key : path.split("\\.")) {
            if (e == null || !e.isJsonObject())
                return null;
            e = e.getAsJsonObject().get(key);
        }
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    @Override
    public boolean deleteDigitalObject(String id) {
        try {
            writer.deleteDocuments(new Term("_id", id));
            writer.commit();
            // Returns true even when no document had that id; returns false only when Lucene
            // reports an IOException.
            return true;
        } catch (IOException e) {
            logger.error("error on deleting digital object " + id, e);
            return false;
        }
    }
}
