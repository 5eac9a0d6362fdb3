package com.taldarix.nightfront.store

/** Which working copies a store folder keeps for this computer. */
object RetentionPlan {
    private val computer: StoreComputer by lazy { StoreComputer.createForThisComputer() }

    /** The names, less `.db`, of this computer's working copies of each store kind. */
    fun keptDatastores(): List<String> =
        StoreSchema.kindNames.map { StoreSchema.schemaFor(it).fileNameFor(computer.slug).removeSuffix(".db") }
}
