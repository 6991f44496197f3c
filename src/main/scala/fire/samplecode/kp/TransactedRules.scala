/*
 * Holds one rule row tied to a transaction as an immutable case class, so instances compare by
 * value and change only through copy.
 */
package fire.samplecode.kp

/**
 * tx_id and tdl_id are primitive Long and cannot be null, while the three Integer fields are boxed
 * and may hold null; dates, positions and counts are all Strings.
 */
final case class TransactedRules(
  tx_id: Long
  , tdl_id: Long
  , ncap_region_code: Integer
  , source_system_name: String
  , rule_order_value: Integer
  , rule_order_sequence: Integer
  , rule_name: String
  , effective_start_date: String
  , effective_end_date: String
  , rule_field: String
  , rule_field_start_position: String
  , rule_field_position_count: String
  , conditional_operator: String
  , delimiter: String
  , function_name: String
  , comparison_operator: String
  , compare_field: String
  , success_field: String
  , else_field: String
  , lookup_table: String
  , lookup_field: String
  , process_type_code: String
  , derived_value: String
  , prev_derived_value: String
  , next_derived_value: String
  , result_value: String
  , utilization_type_code: String
  , gl_code_key: String
  , cost_department_code: String
  , key_hash: String
  , util_type_hash: String
  , glcdkey_hash: String
)
