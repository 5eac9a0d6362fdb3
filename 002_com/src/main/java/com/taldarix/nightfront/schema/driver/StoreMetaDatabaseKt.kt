package com.taldarix.nightfront.schema.driver

import b.a.a.a.d
import b.a.a.a.f
import com.taldarix.nightfront.schema.StoreMetaDatabase
import kotlin.reflect.KClass

/**
 * Public extensions that hand out the internal implementation while exposing only the interface
 * types.
 */
public fun KClass<StoreMetaDatabase>.schema(): f<b.a.a.a.b_2.b_3<Unit>> =
    StoreMetaDatabaseImpl.StoreMetaSchema

public fun KClass<StoreMetaDatabase>.newInstance(driver: d): StoreMetaDatabase
    = StoreMetaDatabaseImpl(driver)
