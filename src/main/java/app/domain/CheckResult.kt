/*
 * Three outcomes of a URL domain check, each with its own predicate for callers.
 */
package app.domain

enum class CheckResult {
    LEGAL,
    ILLEGAL_IN_BLACKLIST,
    ILLEGAL_NOT_IN_DOMAIN_LIST;

    fun isLegal() = this == LEGAL

    fun isIllegalInBlacklist() = this == ILLEGAL_IN_BLACKLIST

    fun isIllegalNotInDomainList() = this == ILLEGAL_NOT_IN_DOMAIN_LIST

}
