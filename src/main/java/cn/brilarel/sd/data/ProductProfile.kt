/*
 * A product's detail card from the catalog: positioning, audience, outcomes, scenes, capabilities,
 * deliverables, process, guarantees, specs and FAQ.
 */
package cn.brilarel.sd.data

data class ProductProfile(
    val positioning: String,
    val audience: List<String>,
    val outcomes: List<ProfileOutcome>,
    val scenes: List<ProfileScene>,
    val capabilities: List<ProfileCapability>,
    val deliverables: List<String>,
    val process: List<ProfileStep>,
    val guarantee: List<String>,
    val specs: List<ProfileSpec>,
    val faq: List<ProfileFaq>,
)

/** A result figure such as value "30%" with label "效率提升". */
data class ProfileOutcome(val value: String, val label: String)
