/*
 * Holds one lookup row as an immutable record with a rule name, low and high values, an effective
 * date span, insert audit fields, an order value, gl location and department codes and six
 * user-defined fields.
 */
package fire.samplecode.kp

/**
 * Both numeric fields are java.lang.Integer, not Int, so they may hold null, while dates and
 * timestamps are plain Strings.
 */
final case class UtilizationLookup(ncap_region_code: Integer,
                             rule_name: String,
                             low_value: String,
                             high_value: String,
                             effective_start_date: String,
                             effective_end_date: String,
                             insert_timestamp: String,
                             insert_user: String,
                             lookup_order_value: Integer,
                             utilization_type_code: String,
                             gl_location_code: String,
                             gl_department_code: String,
                             user_defined_field_1: String,
                             user_defined_field_2: String,
                             user_defined_field_3: String,
                             user_defined_field_4: String,
                             user_defined_field_5: String,
                             user_defined_field_6: String,
                             lookup_description: String,
                             user_defined_comment: String)
