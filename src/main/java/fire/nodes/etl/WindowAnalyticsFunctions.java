/*
 * Enum of four window analytic functions; each stores its constant name lowercased, which getName
 * returns.
 */
package fire.nodes.etl;

    public enum WindowAnalyticsFunctions {

        first_value, last_value, lag, lead;
        private String name;

        WindowAnalyticsFunctions()
        {
            name = name().toLowerCase();
        }


        public String getName() {
            return name;
        }
    }
