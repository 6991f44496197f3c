/*
 * Holds one rule's result, which the alert node reads from the job context: total, good and bad
 * record counts, the rule name, the rule's weight in the overall score, and a column name. For
 * CheckHasMin, CheckHasMax and CheckDataSize, the alert node reads columnName as pass or fail text
 * and ignores the counts.
 */
package fire.nodes.quality;

public class DataQualitySummary {
    public long totalcount;
    public long goodcount;
    public long badcount;
    public String rulename;
    public double weight;
    public String columnName;
    /**
     * Nothing checks that total equals good plus bad. The alert node computes the pass rate from
     * good and total only, so bad is just printed.
     */
    public DataQualitySummary(long total, long good, long bad, String rulename, double weight, String columnName) {
        this.totalcount = total;
        this.goodcount = good;
        this.badcount = bad;
        this.rulename = rulename;
        this.weight = weight;
        this.columnName = columnName;
    }
    public long getTotalcount() {
        return totalcount;
    }
    public void setTotalcount(long totalcount) {
        this.totalcount = totalcount;
    }
    public long getGoodcount() {
        return goodcount;
    }
    public void setGoodcount(long goodcount) {
        this.goodcount = goodcount;
    }
    public long getBadcount() {
        return badcount;
    }
    public void setBadcount(long badcount) {
        this.badcount = badcount;
    }
    public String getRulename() {
        return rulename;
    }
    public void setRulename(String rulename) {
        this.rulename = rulename;
    }
    public double getWeight() {
        return weight;
    }
    public void setWeight(double weight) {
        this.weight = weight;
    }
    public String getColumnName() {
        return columnName;
    }
    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
}
