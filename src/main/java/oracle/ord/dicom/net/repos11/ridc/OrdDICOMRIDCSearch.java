/*
 * Queries, fetches and deletes content-server documents with RIDC requests. Searches are assembled
 * from QueryOption objects, each writing one binder field, and are run lazily by ResultSet
 * iterators. SearchResultSet pages through GET_SEARCH_RESULTS in ascending dID order, each page
 * continuing after the last dID returned and excluding rows whose key matches a constraint value.
 * WorkInProgressResultSet sends a single WORK_IN_PROGRESS request. The remaining methods ping the
 * server, stream a file by dID and delete by dID, logging any failure and returning a default.
 */
package oracle.ord.dicom.net.repos11.ridc;

import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Logger;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceResponse;

/**
 * Class to provide method to query documents stored in ECM storage. All of the
 * methods implemented in this class are not intended for public use; please use
 * the methods provided the repository class.
 */
public class OrdDICOMRIDCSearch extends OrdDICOMRIDCBase {

    /**
     * Each implementation writes a single local field, and the enum constants use their own name
     * as the value; for example, SortOrder.ASC writes SortOrder=ASC.
     */
    public interface QueryOption {
        public void addTo(DataBinder dataBinder);
    }

    public enum Service implements QueryOption {
        GET_SEARCH_RESULTS, WORK_IN_PROGRESS, GET_FILE, DELETE_DOC;
        @Override
        public void addTo(DataBinder dataBinder) {
            dataBinder.putLocal("IdcService", name());
        }
    }

    public enum SortOrder implements QueryOption {
        ASC, DESC;
        @Override
        public void addTo(DataBinder dataBinder) {
            dataBinder.putLocal("SortOrder", name());
        }
    }

    public enum SortField implements QueryOption {
        dID;
        @Override
        public void addTo(DataBinder dataBinder) {
            dataBinder.putLocal("SortField", name());
        }
    }

    public enum SearchQueryFormat implements QueryOption {
        Universal;
        @Override
        public void addTo(DataBinder dataBinder) {
            dataBinder.putLocal("SearchQueryFormat", name());
        }
    }

    /**
     * Stores the count as decimal text once; for example, max(100) writes ResultCount="100".
     */
    public static class ResultCount implements QueryOption {
        private final int maxRows;

        private final String maxRows_str;

        public ResultCount(int maxRows) {
            this.maxRows = maxRows;
            this.maxRows_str = Integer.valueOf(maxRows).toString();
        }

        @Override
        public void addTo(DataBinder dataBinder) {
            dataBinder.putLocal("ResultCount", maxRows_str);
        }

        public static ResultCount max(int maxRows) {
            return new ResultCount(maxRows);
        }
    }

    public static class QueryText implements QueryOption {
        private final String query;

        public QueryText(String query) {
            this.query = query;
        }

        @Override
        public void addTo(DataBinder dataBinder) {
            dataBinder.putLocal("QueryText", query);
        }

        public static QueryText value(String query) {
            return new QueryText(query);
        }
    }

    private final Logger logger = Logger.getLogger(getClass()
            .getCanonicalName());

    @SuppressWarnings("unused")
    private Set<DataResultSet.Field> m_fields = null;

    public OrdDICOMRIDCSearch(OrdDICOMRIDCEnv env) {
        super(env);
    }

    /**
     * Passes an empty key and empty constraints, so constrainNotEquals leaves the query as
     * written. No request is sent until hasNext, next or available is first called.
     */
    public SearchResultSet runQuery(String query) {
        return new SearchResultSet(this, new SearchQuery(query), "",
                Collections.<String> emptySet());
    }

    /**
     * Rows whose key field matches any value in constraints are excluded from every page.
     */
    public SearchResultSet runQuery(String query, String key,
            Set<String> constraints) {
        return new SearchResultSet(this, new SearchQuery(query), key,
                constraints);
    }

    public WorkInProgressResultSet workInProgress() {
        return new WorkInProgressResultSet(this);
    }

    /**
     * Returns true only when the reply carries a non-empty dUser. Any failure returns false after
     * logging.
     */
    public boolean pingServer() {
        try {
            DataBinder dataBinder = client().createBinder();
            dataBinder.putLocal("IdcService", "PING_SERVER");
            ServiceResponse response = sendRequest(dataBinder);
            DataBinder responseData = response.getResponseAsBinder();
            String user = responseData.getLocal("dUser");
            return user!=null && !user.equals("");
        } catch (Throwable t) {
            handleException(t);
            return false;
        }
    }

    /**
     * Hands back the reply's stream directly. It returns null if sending fails.
     */
    public InputStream getDocAsStream(String documentID) {
        try {
            DataBinder dataBinder = client().createBinder();
            dataBinder.putLocal("IdcService", "GET_FILE");
            dataBinder.putLocal("dID", documentID);
            dataBinder.putLocal("UseSearchCache", "false");
            ServiceResponse response = sendRequest(dataBinder);
            return response.getResponseStream();
        } catch (Throwable t) {
            handleException(t);
        }
        return null;
    }

    /**
     * Delete document using doc ID.
     *
     * @param docID
     *            format should be UCM document ID.
     */
    public String deleteDocument(String docID) {
        String result = "";
        try {
            if (docID != null) {
                DataBinder dataBinder = client().createBinder();
                dataBinder.putLocal("IdcService", "DELETE_DOC");
                dataBinder.putLocal("dID", docID);
                dataBinder.putLocal("UseSearchCache", "false");
                ServiceResponse response = sendRequest(dataBinder);
                DataBinder responseData = response.getResponseAsBinder();
                result = responseData.getLocal("StatusMessage");
            }
        } catch (Throwable t) {
            handleException(t);
        }
        return result;
    }

    public static abstract class Query {
        public abstract DataBinder runQuery(OrdDICOMRIDCSearch service);
    }

    public static class SearchQuery extends Query {
        private final String query;

        private final ResultCount maxResults;

        /**
         * maxPerQuery is the page size sent as ResultCount on each request; the one-argument
         * constructor uses 100.
         */
        public SearchQuery(String query, int maxPerQuery) {
            this.query = query;
            this.maxResults = ResultCount.max(maxPerQuery);
        }

        public SearchQuery(String query) {
            this(query, 100);
        }

        @Override
        public DataBinder runQuery(OrdDICOMRIDCSearch service) {
            DataBinder dataBinder = service.client().createBinder();
            dataBinder.putLocal("SearchEngineName", "DATABASE");
            dataBinder.putLocal("UseSearchCache", "false");
            Service.GET_SEARCH_RESULTS.addTo(dataBinder);
            SortField.dID.addTo(dataBinder);
            SortOrder.ASC.addTo(dataBinder);
            SearchQueryFormat.Universal.addTo(dataBinder);
            maxResults.addTo(dataBinder);
            QueryText.value(query).addTo(dataBinder);
            try {
                ServiceResponse response = service.sendRequest(dataBinder);
                DataBinder responseData = response.getResponseAsBinder();
                return responseData;
            } catch (IdcClientException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Wraps the existing text in parentheses before ANDing, so operators in the original query
         * keep their grouping.
         */
        private SearchQuery constrain(String constraint) {
            StringBuilder ret = new StringBuilder();
            ret.append("(");
            ret.append(query);
            ret.append(") <AND> ");
            ret.append(constraint);
            return new SearchQuery(ret.toString());
        }

        /**
         * An empty value set returns this unchanged. For example, key dDocType with values A and B
         * yields "(q) <AND> (<NOT> (dDocType <matches> `A` <OR> dDocType <matches> `B`))". Values
         * are inserted between backquotes verbatim.
         */
        private SearchQuery constrainNotEquals(String key, Set<String> values) {
            if (values.isEmpty())
                return this;
            StringBuilder ret = new StringBuilder();
            ret.append("(");
            ret.append(query);
            ret.append(")");
            ret.append(" <AND> (<NOT> (");
            String pfx = "";
            for (String v : values) {
                ret.append(pfx);
                ret.append(key);
                ret.append(" <matches> `");
                ret.append(v);
                ret.append("`");
                pfx = " <OR> ";
            }
            ret.append("))");
            return new SearchQuery(ret.toString());
        }
    }

    /**
     * Iterates over rows fetched a batch at a time. remaining counts the unconsumed rows in the
     * current batch. done latches once a fetch yields no rows, after which hasNext is false for
     * good. last holds the most recent row so that subclasses can continue after it.
     */
    public static abstract class ResultSet implements Iterator<DataObject> {

        protected final OrdDICOMRIDCSearch service;

        private boolean done = false;

        private int remaining = 0;

        private Iterator<DataObject> results = null;

        private DataObject last = null;

        private ResultSet(OrdDICOMRIDCSearch service) {
            this.service = service;
        }

        /**
         * May trigger a fetch. The count covers only the current batch, not the full result.
         */
        public int available() {
            hasNext();
            return remaining;
        }

        /**
         * Fetches only when the current batch is used up, and an empty batch ends the iteration.
         * An exception from runNextQuery propagates out of here.
         */
        @Override
        public boolean hasNext() {
            if (done)
                return false;
            if (remaining > 0)
                return true;
            runNextQuery();
            boolean ret = remaining > 0;
            done = !ret;
            return ret;
        }

        /**
         * Calling hasNext first means next alone is enough to pull the following batch.
         */
        @Override
        public DataObject next() {
            if (hasNext() && results != null && results.hasNext()) {
                DataObject ret = results.next();
                remaining--;
                last = ret;
                return ret;
            }
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        protected abstract void runNextQuery();

        /**
         * Subclasses must pass the batch iterator together with its size so that remaining matches
         * the rows results can still yield.
         */
        protected void setResults(Iterator<DataObject> results, int remaining) {
            this.results = results;
            this.remaining = remaining;
        }

        protected IdcClient client() {
            return service.client();
        }

        protected DataObject last() {
            return last;
        }

        protected ServiceResponse sendRequest(DataBinder dataBinder)
                throws IdcClientException {
            return service.sendRequest(dataBinder);
        }
    }

    public static class SearchResultSet extends ResultSet {
        private final SearchQuery query;

        private final String key;

        private final Set<String> constraints;

        private SearchResultSet(OrdDICOMRIDCSearch service, SearchQuery query,
                String key, Set<String> constraints) {
            super(service);
            this.query = query;
            this.key = key;
            this.constraints = constraints;
        }

        /**
         * The first page uses the base query plus exclusions. Later pages constrain the base query
         * afresh; for example, with last dID 42 the text is "((q) <AND> dID > `42`) <AND> (<NOT>
         * (...))". Iteration ends when a page returns zero rows. On failure, remaining is zeroed
         * but done is not set, so a later hasNext sends the request again.
         */
        @Override
        protected void runNextQuery() {
            try {
                DataObject last = last();
                SearchQuery query;
                // page through results by continuing after the last seen dID
                if (last == null)
                    query = this.query.constrainNotEquals(key, constraints);
                else
                    query = this.query.constrain("dID > `"
                            + (String)last.get("dID") + "`")
                            .constrainNotEquals(key, constraints);

                DataBinder responseData = query.runQuery(service);
                List<DataObject> items = responseData.getResultSet(
                        "SearchResults").getRows();
                setResults(items.iterator(), items.size());
            } catch (Throwable t) {
                setResults(null, 0);
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * Its own done flag lets only the first runNextQuery send anything. A later call returns with
     * remaining at 0, and the base hasNext then ends the iteration. Because done is set before
     * sending, a failed request is not retried.
     */
    public static class WorkInProgressResultSet extends ResultSet {
        private boolean done = false;

        private WorkInProgressResultSet(OrdDICOMRIDCSearch service) {
            super(service);
        }

        @Override
        protected void runNextQuery() {
            if (done)
                return;
            done = true;
            try {
                DataBinder dataBinder = client().createBinder();
                Service.WORK_IN_PROGRESS.addTo(dataBinder);
                dataBinder.putLocal("UseSearchCache", "false");
                ServiceResponse response = sendRequest(dataBinder);
                DataBinder responseData = response.getResponseAsBinder();
                // Rows are read from the DOC_LIST result set of the reply.
                List<DataObject> items = responseData.getResultSet("DOC_LIST")
                        .getRows();
                setResults(items.iterator(), items.size());
            } catch (Throwable t) {
                setResults(null, 0);
                throw new RuntimeException(t);
            }
        }
    }
}
