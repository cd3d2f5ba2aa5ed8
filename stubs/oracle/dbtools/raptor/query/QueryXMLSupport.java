/*
 * Stand-in for SQLcl's oracle.dbtools.raptor.query.QueryXMLSupport (SQLcl is not available
 * here): reads a query file, <queries><query id="..."><sql>...</sql></query></queries>,
 * and hands out its queries by id.
 */
package oracle.dbtools.raptor.query;

import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.dbtools.common.utils.MetaResource;

public class QueryXMLSupport {

    private final Map<String, Query> queries = new HashMap<>();

    public static QueryXMLSupport getQueryXMLSupport(MetaResource resource) {
        QueryXMLSupport support = new QueryXMLSupport();
        try (InputStream in = resource.openStream()) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                                                   .getElementsByTagName("query"); //$NON-NLS-1$
            for (int i = 0; i < nodes.getLength(); i++) {
                Element query = (Element) nodes.item(i);
                String sql = query.getElementsByTagName("sql").item(0).getTextContent().trim(); //$NON-NLS-1$
                support.queries.put(query.getAttribute("id"), new Query(sql)); //$NON-NLS-1$
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return support;
    }

    /**
     * @return the query of that id; the stand-in's file has one version for every database
     */
    public Query getQuery(String id, Connection conn) {
        return queries.get(id);
    }
}
