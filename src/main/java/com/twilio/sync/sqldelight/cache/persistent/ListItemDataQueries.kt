/*
 * Declares the item-level cache operations: three reads by list sid and item index (selectOne,
 * selectNext, selectPrev), a whole-row upsert, and a delete of every row for one list sid. Each
 * read has two overloads. One passes the eleven columns to a caller lambda, and the other returns
 * ListItemCacheData directly. Because the interface extends Transacter, several calls can run
 * inside one transaction.
 */
package com.twilio.sync.sqldelight.cache.persistent

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject

interface ListItemDataQueries : Transacter {
    /**
     * The mapper's parameters have the same order and types as ListItemCacheData's constructor, so
     * ::ListItemCacheData fits as the mapper.
     */
    public fun <T : Any> selectOne(
  listSid: String,
  itemIndex: Long,
  mapper: (
    listSid: String,
    itemIndex: Long,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    itemData: JsonObject,
    isLeftBound: Boolean,
    isRightBound: Boolean,
    isRemoved: Boolean
  ) -> T
): Query<T>

    public fun selectOne(
  listSid: String,
  itemIndex: Long
): Query<ListItemCacheData>

    /**
     * Takes the same mapper shape as selectOne, so any column change has to be made in all three
     * mapper overloads.
     */
    public fun <T : Any> selectNext(
  listSid: String,
  itemIndex: Long,
  mapper: (
    listSid: String,
    itemIndex: Long,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    itemData: JsonObject,
    isLeftBound: Boolean,
    isRightBound: Boolean,
    isRemoved: Boolean
  ) -> T
): Query<T>

    public fun selectNext(
  listSid: String,
  itemIndex: Long
): Query<ListItemCacheData>

    public fun <T : Any> selectPrev(
  listSid: String,
  itemIndex: Long,
  mapper: (
    listSid: String,
    itemIndex: Long,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    itemData: JsonObject,
    isLeftBound: Boolean,
    isRightBound: Boolean,
    isRemoved: Boolean
  ) -> T
): Query<T>

    public fun selectPrev(
  listSid: String,
  itemIndex: Long
): Query<ListItemCacheData>

    /**
     * Takes a whole ListItemCacheData, so callers must supply every column at once, including all
     * three flags.
     */
    public fun upsert(listItemCacheData: ListItemCacheData)

    public fun deleteAllByListSid(listSid: String)
}
