/*
 * Holds one utilization rule as an immutable record of twenty-two plain fields, with no logic of
 * its own beyond what a Scala case class provides.
 */
package fire.samplecode.kp

/**
 * Fields are java.lang.Integer or String, not Int, so any of them may be null. Dates, start
 * position and position count are kept as text and must be parsed before numeric use. Equality is
 * by value, so two rows with identical fields count as equal.
 */
final case class UtilizationRules(ncap_region_code: Integer,
                                  source_system_name: String,
                                  rule_order_value: Integer,
                                  rule_order_sequence: Integer,
                                  rule_name: String,
                                  effective_start_date: String,
                                  effective_end_date: String,
                                  utilization_type_code: String,
                                  rule_field: String,
                                  rule_field_start_position: String,
                                  rule_field_position_count: String,
                                  conditional_operator: String,
                                  delimiter: String,
                                  function_name: String,
                                  comparison_operator: String,
                                  compare_field: String,
                                  success_field: String,
                                  else_field: String,
                                  lookup_table: String,
                                  lookup_field: String,
                                  process_type_code: String,
                                  comment: String) {}
