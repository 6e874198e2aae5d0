package org.syrorio.doip.codec.metadata;

import java.util.ArrayList;
import java.util.List;

public class SearchParameter {
    public String query;
    public int pageNum;
    public int pageSize;
    /** "id" asks for ids only; anything else for whole objects. */
    public String type;
    /** Sort keys such as "id:ASC", from a comma-separated string. */
    public List<String> sortFields = new ArrayList<>();

    public SearchParameter(String query, int pageNum, int pageSize, String sortFields, String type) {
        this.query = query;
        this.pageNum = pageNum;
        this.pageSize = pageSize;
        this.type = type;
        // Skips blank entries and trims the rest: " id:ASC, ,name " gives ["id:ASC", "name"].
        if (sortFields != null)
            for (String field : sortFields.split(","))
                if (!field.trim().isEmpty()) this.sortFields.add(field.trim());
    }

    public static SearchParameter getDefaultParameter() {
        // Matches everything ("*"), page 0, 10 per page, no sort, and whole objects since "full"
        // is not "id".
        return new SearchParameter("*", 0, 10, "", "full");
    }
}
