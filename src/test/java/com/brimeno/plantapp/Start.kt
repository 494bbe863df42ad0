/*
 * Robolectric tests drive MainActivity through its Flutter method channels, with the test playing
 * the Dart side. install registers packages and provider authorities with the shadow package
 * manager. launch builds the activity, and call sends a MethodCall through the engine's messenger,
 * idling the main looper until one text reply arrives. Packages and providers have to be installed
 * before launch, because the referrer test sees the provider query happen at launch. Start only
 * prints replies, while MainActivityTest asserts them.
 */
package com.brimeno.plantapp

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.brimeno.plantapp.MainActivity.Companion.IN_APP_MESSAGES_CHANNEL
import com.brimeno.plantapp.MainActivity.Companion.SHARE_CHANNEL
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val FACEBOOK = "com.facebook.katana.provider.InstallReferrerProvider"
const val INSTAGRAM = "com.instagram.contentprovider.InstallReferrerProvider"

/**
 * Each authority becomes a ProviderInfo owned by the package; with no authorities the package gets
 * an empty providers array but still counts as installed.
 */
fun install(packageName: String, vararg authorities: String) =
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().also { app ->
        app.packageName = packageName
        // Parameters win over receiver members in Kotlin, so `this.` is needed to set the
        // provider's own field to the function parameter.
        app.providers = authorities.map { ProviderInfo().apply { authority = it; this.packageName = packageName } }.toTypedArray()
    })

/**
 * setup() runs onCreate, where the engine is built and configureFlutterEngine registers handlers,
 * so call works on the returned activity.
 */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Plays the Dart side: sends a call and waits for its one reply, on the main thread, as text. */
fun MainActivity.call(channel: String, method: String, arguments: Any? = null): String {
    // Capacity one: a second reply would make add throw, so a handler answering twice fails the
    // test.
    val reply = ArrayBlockingQueue<String>(1)
    val main = Looper.getMainLooper()
    flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
        // A reply from another thread is replaced by this marker, so a text assertion fails
        // instead of passing on the wrong thread.
        fun reply(text: String) = reply.add(if (main.isCurrentThread) text else "off main thread")
        override fun success(result: Any?) { reply("$result") }
        // Only the error code is kept, for example "BILLING_ERROR"; message and details are
        // dropped.
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply(errorCode) }
        override fun notImplemented() { reply("not implemented") }
    })
    // Replies posted to the main looper run only when it is idled; 500 rounds of 20 ms give up
    // after about ten seconds, and `return it` leaves call itself.
    repeat(500) { shadowOf(main).idle(); reply.poll(20, TimeUnit.MILLISECONDS)?.let { return it } }
    error("no reply")
}

fun MainActivity.appInstalled(app: String) = call(SHARE_CHANNEL, "app_installed", mapOf("app_name" to app))

fun MainActivity.showInAppMessage() = call(IN_APP_MESSAGES_CHANNEL, "show_in_app_message")

/** The README's start; plain `mvn test` leaves it out. */
@RunWith(RobolectricTestRunner::class)
class Start {
    // "".split(',') yields one empty string, which the filter drops, so an unset property gives an
    // empty list and "a,,b" gives [a, b].
    private fun list(property: String) = System.getProperty(property, "").split(',').filter { it.isNotEmpty() }

    @Test
    fun start() {
        list("installed").forEach { install(it) }
        val activity = launch()
        for (app in list("apps")) {
            println("app_installed $app: " + activity.appInstalled(app))
        }
        println("show_in_app_message: " + activity.showInAppMessage())
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * query echoes the projection as both column names and the single row, remembers the URI and
     * cursor for assertions, and throws IllegalStateException while fails is set.
     */
    class ReferrerProvider : ContentProvider() {
        var fails = false
        var uri: Uri? = null
        var cursor: MatrixCursor? = null

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): MatrixCursor {
            check(!fails)
            this.uri = uri
            return MatrixCursor(projection).apply { addRow(projection) }.also { cursor = it }
        }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }

    /**
     * The package name and the authority are the same string, and the created provider is attached
     * under that authority so resolver queries reach it.
     */
    private fun provider(authority: String): ReferrerProvider {
        install(authority, authority)
        return Robolectric.buildContentProvider(ReferrerProvider::class.java).create(authority).get()
    }

    @Test
    fun appInstalledEvenWhenTheReferrerLookupFails() {
        provider(FACEBOOK).fails = true
        install("com.whatsapp")
        val activity = launch()
        assertEquals("true", activity.appInstalled("com.whatsapp"))
        assertEquals("false", activity.appInstalled("org.example.none"))
        assertEquals("not implemented", activity.call(SHARE_CHANNEL, "share"))
    }

    @Test
    fun showInAppMessage() {
        val activity = launch()
        // Without the vending package, the stub's startConnection reports BILLING_UNAVAILABLE,
        // which the activity returns as the error code BILLING_ERROR.
        assertEquals("BILLING_ERROR", activity.showInAppMessage())
        install("com.android.vending")
        assertEquals("NO_ACTION_NEEDED", activity.showInAppMessage())
        assertEquals("not implemented", activity.call(IN_APP_MESSAGES_CHANNEL, "show"))
        // This flag lives in a companion object and is shared across tests, so it is reset below;
        // a failing assertion in between skips the reset.
        BillingClient.subscriptionStatusUpdated = true
        assertEquals("SUBSCRIPTION_STATUS_UPDATED", activity.showInAppMessage())
        BillingClient.subscriptionStatusUpdated = false
    }

    @Test
    fun referrerLookupPrefersFacebookAndClosesTheCursor() {
        val instagram = provider(INSTAGRAM)
        launch()
        // With only INSTAGRAM installed, launch queries it; after FACEBOOK is added, the next
        // launch queries FACEBOOK instead.
        assertEquals("content://$INSTAGRAM/300165459702550", "${instagram.uri}")
        val facebook = provider(FACEBOOK)
        launch()
        assertEquals("content://$FACEBOOK/300165459702550", "${facebook.uri}")
        // Because query echoes the projection, the cursor's columns are exactly what the activity
        // requested.
        assertEquals(listOf("install_referrer", "is_ct", "actual_timestamp"), facebook.cursor!!.columnNames.toList())
        assertTrue(facebook.cursor!!.isClosed)
    }
}
