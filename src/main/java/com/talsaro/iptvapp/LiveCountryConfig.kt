/*
 * Holds a fixed, ordered list of 21 country definitions, each pairing a two-letter key with a
 * display name, an emoji flag and one or more category ID strings.
 */
package com.talsaro.iptvapp

object LiveCountryConfig {
    /**
     * The keys match those that LiveCountryAdapter.getFlagResource maps to bundled drawables. Each
     * country lists between one and five category IDs, kept as strings, and the list order is the
     * order in which the countries are declared.
     */
    val countries = listOf(
        LiveCountryDefinition("mx", "México", "🇲🇽", listOf("41", "130", "167")),
        LiveCountryDefinition("us", "Estados Unidos", "🇺🇸", listOf("148", "291", "305", "317", "352")),
        LiveCountryDefinition("es", "España", "🇪🇸", listOf("27", "173")),
        LiveCountryDefinition("ar", "Argentina", "🇦🇷", listOf("150", "262")),
        LiveCountryDefinition("bo", "Bolivia", "🇧🇴", listOf("20", "295")),
        LiveCountryDefinition("br", "Brasil", "🇧🇷", listOf("278")),
        LiveCountryDefinition("cl", "Chile", "🇨🇱", listOf("21", "263", "323")),
        LiveCountryDefinition("co", "Colombia", "🇨🇴", listOf("46", "127", "270", "311")),
        LiveCountryDefinition("cr", "Costa Rica", "🇨🇷", listOf("23", "255")),
        LiveCountryDefinition("do", "República Dominicana", "🇩🇴", listOf("22", "277")),

        LiveCountryDefinition("ec", "Ecuador", "🇪🇨", listOf("162", "265")),
        LiveCountryDefinition("sv", "El Salvador", "🇸🇻", listOf("47", "257")),
        LiveCountryDefinition("gt", "Guatemala", "🇬🇹", listOf("134")),
        LiveCountryDefinition("hn", "Honduras", "🇭🇳", listOf("126", "256")),
        LiveCountryDefinition("ni", "Nicaragua", "🇳🇮", listOf("139", "266")),
        LiveCountryDefinition("pa", "Panamá", "🇵🇦", listOf("152")),
        LiveCountryDefinition("py", "Paraguay", "🇵🇾", listOf("138")),
        LiveCountryDefinition("pe", "Perú", "🇵🇪", listOf("135", "261")),
        LiveCountryDefinition("pr", "Puerto Rico", "🇵🇷", listOf("38")),
        LiveCountryDefinition("uy", "Uruguay", "🇺🇾", listOf("149")),
        LiveCountryDefinition("ve", "Venezuela", "🇻🇪", listOf("250", "259")),

    )
}
