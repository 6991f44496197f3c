/*
 * Holds the outcome of a schema comparison: added and removed column names, plus columns whose
 * type changed.
 */
package fire.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchemaDiffResult {
    public List<String> addedColumns = new ArrayList<>();
    public List<String> removedColumns = new ArrayList<>();
    public Map<String, String> changedTypeColumns = new HashMap<>();
}
