/*
 * Keeps digital objects searchable in an Elasticsearch index through the high-level REST client.
 * The constructor connects to the server, logs its version and creates the index if it is missing,
 * so later calls can assume the index exists. Objects are written as Gson JSON under their id and
 * removed by id. Searches use a query-string query whose hits come back either as ids or as parsed
 * JSON sources. All operations share one client, one index name and one set of request options.
 */
package org.syrorio.doip.implementation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.apache.http.HttpHost;
import org.apache.log4j.Logger;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.doip.core.model.metadata.SearchResult;
import org.syrorio.doip.core.utils.DoipGson;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.MainResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class DoIndexerESImpl implements DoIndexer {
    public RestHighLevelClient client;
    public String indexName;
    public RequestOptions requestOptions;
    public IndexRequest request;
    Logger logger = Logger.getLogger(DoIndexerESImpl.class);

    /**
     * The URL supplies only scheme, host and port; with no explicit port, URI.getPort returns -1,
     * which HttpHost treats as the default port for the scheme. An IOException from the info or
     * exists call is printed rather than thrown, so the object is still constructed.
     */
    public DoIndexerESImpl(String indexName, String url) throws URISyntaxException {
        URI uri = new URI(url);
        client =
                new RestHighLevelClient(RestClient.builder(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme())));
        this.indexName = indexName;
        requestOptions = RequestOptions.DEFAULT;
        request = new IndexRequest(indexName);
        try {
            MainResponse response = client.info(requestOptions);
            String version = response.getVersion().getNumber();
            logger.info("target es version: " + version);
            GetIndexRequest request = new GetIndexRequest(indexName);
            // Only a missing index is created, so starting against an existing index keeps its
            // documents.
            if (!client.indices().exists(request, requestOptions))
                initializeIndex();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the object with the project Gson instance and stores it under doc.id, replacing
     * any document with the same id. Returns true only for a CREATED result; overwriting an
     * existing id gives UPDATED, so false here does not mean the write failed.
     */
    @Override
    public boolean indexDigitalObject(DigitalObject doc) throws IOException {
        String json = DoipGson.getDoipGson().toJson(doc);
        IndexRequest request = new IndexRequest(indexName);
        request.id(doc.id);
        request.type("_doc");
        request.source(json, XContentType.JSON);
        IndexResponse indexResponse = client.index(request, requestOptions);
        return indexResponse.getResult().equals(DocWriteResponse.Result.CREATED);
    }

    /**
     * Works like indexDigitalObject but takes a ready JSON string and an explicit id; the string
     * is sent as JSON without being parsed locally.
     */
    @Override
    public boolean indexJson(String handle, String doc) throws IOException {
        IndexRequest request = new IndexRequest(indexName);
        request.id(handle);
        request.type("_doc");
        request.source(doc, XContentType.JSON);
        IndexResponse indexResponse = client.index(request, requestOptions);
        return indexResponse.getResult().equals(DocWriteResponse.Result.CREATED);
    }

    /**
     * Turns the paging and type settings into one search request and collects the hits into a
     * SearchResult. searchResult.size is the number of hits on this page, not the total match
     * count.
     */
    @Override
    public SearchResult search(SearchParameter searchParameter) throws IOException {
        if (searchParameter == null)
            searchParameter = SearchParameter.getDefaultParameter();
        int size = searchParameter.pageSize;
        int from = 0;
        // pageNum counts from zero: pageNum 2 with pageSize 10 gives from = 20 and size 10, which
        // is hits 21 to 30.
        if (searchParameter.pageNum != 0 && searchParameter.pageSize > 0)
            from = searchParameter.pageNum * searchParameter.pageSize;
        // A pageSize of zero or less means no paging: from stays 0 and up to 500 hits are
        // returned.
        if (searchParameter.pageSize <= 0)
            size = 500;
        // The text is parsed as Lucene query-string syntax, so field:value terms and boolean
        // operators in the client's query are interpreted by the server.
        QueryBuilder queryBuilder = QueryBuilders.queryStringQuery(searchParameter.query);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder).from(from).trackTotalHits(true).explain(false).size(size);
        // Type "id" turns off _source, which makes getSourceAsString return null below, so each
        // result item is a bare id.
        if ("id".equals(searchParameter.type))
            searchSourceBuilder.fetchSource(false);
        else
            searchSourceBuilder.fetchSource(true);
        searchSourceBuilder.storedFields(Arrays.asList("type.raw", "type"));
        // Any non-empty sortFields switches on a descending sort by _id; the field names in it are
        // not read.
        if (searchParameter.sortFields.size() > 0)
            searchSourceBuilder.sort("_id", SortOrder.DESC);

        SearchRequest request = new SearchRequest(indexName);
        // DFS_QUERY_THEN_FETCH first gathers term statistics across shards so that scores are
        // comparable between shards.
        request.searchType(SearchType.DFS_QUERY_THEN_FETCH);
        request.source(searchSourceBuilder);
        SearchResponse searchResponse = client.search(request, requestOptions);
        logger.info("search response: " + searchResponse.toString());
        // trackTotalHits(true) makes the server count all matches, but only the hits of the
        // requested page are read here.
        SearchHit[] hits = searchResponse.getInternalResponse().hits().getHits();
        SearchResult searchResult = new SearchResult();
        searchResult.size = hits.length;
        logger.info("hits size:" + hits.length);
        for (SearchHit hit : hits) {
            logger.info("search res docid:" + hit.getId());
            String source = hit.getSourceAsString();
            // A hit without source (type "id") adds its id. Otherwise its source is parsed as a
            // JsonObject, which assumes every stored document is a JSON object.
            if (source == null) {
                searchResult.addItem(hit.getId());
            } else {
                JsonObject jsonObject = JsonParser.parseString(source).getAsJsonObject();
                searchResult.addItem(jsonObject);
            }
        }
        return searchResult;
    }

    /**
     * Returns true whenever the delete call completes without an exception, whatever the outcome
     * it reports; any exception is logged and turned into false.
     */
    @Override
    public boolean deleteDigitalObject(String id) {
        DeleteRequest deleteRequest = new DeleteRequest(indexName);
        deleteRequest.id(id);
        deleteRequest.type("_doc");
        try {
            client.delete(deleteRequest, requestOptions);
            return true;
        } catch (Exception e) {
            logger.error("error on deleting digital object");
            e.printStackTrace();
            return false;
        }
    }

    // Create the index if it hasn't been created in the server yet.
    private void initializeIndex() throws java.io.IOException {
        logger.info("Initializing Elasticsearch index.");
        // The index is created with server defaults; no settings or mappings are given.
        CreateIndexRequest request = new CreateIndexRequest(indexName);
        CreateIndexResponse response = client.indices().create(request, requestOptions);
        if (!response.isAcknowledged()) {
            logger.error("Create index response not acknowledged.");
        } else {
            logger.info("Create index response: acknowledged.");
        }
    }
}
