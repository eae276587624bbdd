/*
 * Beneficiary categories, each with a key matching its constant name and a display label.
 */
package unnamed

enum class BeneficiaryType(val key: String, val displayName: String) {
    STORE("STORE", "4S店"),
    VEHICLE_OWNER("VEHICLE_OWNER", "所有人"),
    EMP("EMP", "内部员工"),
    BENEFICIARY("BENEFICIARY", "受益人"),
    KINSFOLK("KINSFOLK", "所有人亲属");
}
