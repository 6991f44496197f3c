/*
 * Immutable case-class row holding one utilization staging record and three hash strings, with
 * equality and copy generated over every field.
 */
package fire.samplecode.kp

/**
 * The java.lang.Integer fields can be null, unlike the Long ids; the hash fields are stored as
 * passed in, not computed here.
 */
final case class UtilizationStagingHash(
	ncap_region_code: java.lang.Integer,
	source_system_name: String,
	ncap_encounter_record_number: String,
	tx_id: Long,
	tdl_id: Long,
	ncap_post_date: String,
	resulting_lab_id: String,
	disch_dept_id: String,
	department: String,
	ncap_charge_code: String,
	gl_prefix: java.lang.Integer,
	proc_code: String,
	ncap_perf_practitioner_code: String,
	place_of_svc_id: String,
	ncap_care_facility: String,
	tx_source_ha_c: String,
	ncap_order_type_abbr: String,
	ncap_order_class_abbr: String,
	ordering_facility: String,
	loc_id: java.lang.Integer,
	key_hash: String,
	util_type_hash: String,
	glcdkey_hash: String)
