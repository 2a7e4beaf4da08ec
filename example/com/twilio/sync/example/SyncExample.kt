/*
 * Shows one pass through the Sync client: it creates a client from the token, then opens a
 * document, a list, a map and a stream, all with the unique name "example". Each step starts only
 * from the success callback of the step before, so the calls run strictly in order. Each opened
 * object gets one write, and the write's result is printed. After the stream message is published,
 * the client is shut down and done is called. On an error at any step, the message is printed and
 * the chain stops there, so done is then never called.
 */
package com.twilio.sync.example

import android.content.Context
import com.twilio.sync.SuccessListener
import com.twilio.sync.SyncClient
import com.twilio.sync.SyncDocument
import com.twilio.sync.SyncDocumentObserver
import com.twilio.sync.SyncList
import com.twilio.sync.SyncListObserver
import com.twilio.sync.SyncMap
import com.twilio.sync.SyncMapObserver
import com.twilio.sync.SyncOptions
import com.twilio.sync.SyncStream
import com.twilio.sync.SyncStreamObserver
import com.twilio.util.ErrorInfo
import org.json.JSONObject

/** What an app does with the library: one client, then a document, a list, a map and a stream. */
fun runSyncExample(context: Context, token: String, done: () -> Unit) {
    SyncClient.create(context, token, SyncClient.Properties.defaultProperties(), listener<SyncClient> { client ->
        val options = SyncOptions.create().withUniqueName("example")
        // All four objects share one SyncOptions, and so one unique name; the observers are empty
        // subclasses, so no change events are acted on.
        client.openDocument(options, object : SyncDocumentObserver() {}, listener<SyncDocument> { document ->
            document.setData(JSONObject("""{"greeting":"hello"}"""), listener { data ->
                println("document ${document.uniqueName}: $data")
                client.openList(options, object : SyncListObserver() {}, listener<SyncList> { list ->
                    list.addItem(JSONObject("""{"task":"write"}"""), listener { item ->
                        println("list item ${item.index}: ${item.data}")
                        client.openMap(options, object : SyncMapObserver() {}, listener<SyncMap> { map ->
                            map.setItem("colour", JSONObject("""{"name":"blue"}"""), listener { entry ->
                                println("map item ${entry.key}: ${entry.data}")
                                client.openStream(options, object : SyncStreamObserver() {}, listener<SyncStream> { stream ->
                                    stream.publishMessage(JSONObject("""{"ping":1}"""), listener { sid ->
                                        println("stream message published: ${sid.take(2)}…")
                                        // Shutdown happens only inside the last write's success
                                        // callback, after every earlier step has reported success.
                                        client.shutdown()
                                        println("client shut down")
                                        // The caller's completion hook runs last, after the client
                                        // is already shut down.
                                        done()
                                    })
                                })
                            })
                        })
                    })
                })
            })
        })
    })
}

/**
 * Wraps a lambda as a SuccessListener whose onError only prints, so a failed step never reaches
 * the next step's code.
 */
private fun <T> listener(onSuccess: (T) -> Unit) = object : SuccessListener<T> {
    override fun onSuccess(result: T) = onSuccess(result)
    override fun onError(errorInfo: ErrorInfo) = println("error: $errorInfo")
}
