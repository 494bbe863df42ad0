/*
 * Connects Flutter to two native Android features over method channels: one checks whether a
 * package is installed, the other shows Play Billing transactional in-app messages and returns
 * their outcome. Engine setup first runs an install referrer query, then registers both handlers.
 * The install check runs on a worker thread and posts its reply back to the UI thread. The billing
 * flow builds a short-lived BillingClient for each call, uses a flag so the call is answered at
 * most once, and then ends the connection.
 */
package com.brimeno.plantapp

import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResult
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.concurrent.thread

class MainActivity: FlutterActivity() {
    companion object {
        /**
         * The Dart side must open channels with exactly these names, because a MethodChannel only
         * receives calls sent under its own name.
         */
        const val SHARE_CHANNEL = "brimeno.plantapp/share"
        const val IN_APP_MESSAGES_CHANNEL = "com.brimeno.plantapp/in_app_messages"
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Runs synchronously during engine setup, before either channel handler is registered.
        getReferralAttributionData()

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SHARE_CHANNEL).setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            thread {
                when (call.method) {
                    "app_installed" -> appInstalled(call.argument("app_name")!!).let { runOnUiThread { result.success(it) } }
                    else -> runOnUiThread { result.notImplemented() }
                }
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, IN_APP_MESSAGES_CHANNEL).setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            when (call.method) {
                "show_in_app_message" -> showInAppMessages(result)
                else -> result.notImplemented()
            }
        }
    }

    // Queries the Facebook or Instagram install referrer provider, whichever is present
    private fun getReferralAttributionData() {
        var installReferrerCursor: Cursor? = null
        try {
            val columns = arrayOf("install_referrer", "is_ct", "actual_timestamp")
            // The first provider that resolves wins, so when both are present only the first URI
            // is queried; with neither, the method returns before any query.
            val uri = when {
                applicationContext.packageManager.resolveContentProvider(
                    "com.facebook.katana.provider.InstallReferrerProvider", 0
                ) != null -> Uri.parse("content://com.facebook.katana.provider.InstallReferrerProvider/300165459702550")
                applicationContext.packageManager.resolveContentProvider(
                    "com.instagram.contentprovider.InstallReferrerProvider", 0
                ) != null -> Uri.parse("content://com.instagram.contentprovider.InstallReferrerProvider/300165459702550")
                else -> return
            }
            installReferrerCursor = applicationContext.contentResolver.query(uri, columns, null, null, null)
            if (installReferrerCursor == null) return
            if (!installReferrerCursor.moveToFirst()) return

        } catch (_: Exception) {

        } finally {
            // Runs on every exit path, including the early returns and swallowed exceptions, so
            // the cursor is closed whenever one was opened.
            installReferrerCursor?.close()
        }
    }

    /**
     * Returns true when getApplicationInfo finds the package and false when it throws
     * NameNotFoundException; any other exception propagates to the caller.
     */
    private fun appInstalled(packageName: String): Boolean {
        return try {
            context.packageManager.getApplicationInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun showInAppMessages(result: MethodChannel.Result) {
        // Shared by the three callbacks below, because the Flutter result accepts only one reply;
        // for example, a disconnect that arrives after a message outcome is ignored.
        var isResultSent = false

        // A fresh client is built for each call, and its purchase listener discards updates
        // because this flow only shows messages.
        val billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .setListener { _, _ -> /* No-op */ }
            .build()

        // Establish connection to Google Play Store
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Build params to show transactional in-app messages
                    val params = InAppMessageParams.newBuilder()
                        .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                        .build()

                    // Show in-app messaging
                    billingClient.showInAppMessages(
                        this@MainActivity,
                        params
                    ) { inAppMessageResult: InAppMessageResult ->
                        // Only the first outcome is reported back to Flutter
                        if (!isResultSent) {
                            isResultSent = true
                            // Only SUBSCRIPTION_STATUS_UPDATED is passed on by name; every other
                            // response code becomes NO_ACTION_NEEDED, so Dart only ever sees these
                            // two strings.
                            if (inAppMessageResult.responseCode == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED) {
                                result.success("SUBSCRIPTION_STATUS_UPDATED")
                            } else {
                                result.success("NO_ACTION_NEEDED")
                            }
                            billingClient.endConnection()
                        }
                    }
                } else {
                    // Handle billing setup error
                    if (!isResultSent) {
                        isResultSent = true
                        // Any setup response code other than OK is reported under the single
                        // BILLING_ERROR code, and the original code is not forwarded.
                        result.error("BILLING_ERROR", "Failed to setup billing", null)
                        billingClient.endConnection()
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                // Handle disconnection from Google Play
                if (!isResultSent) {
                    isResultSent = true
                    // Reports an error only when the connection drops before any reply was sent;
                    // no reconnection is attempted.
                    result.error("DISCONNECTED", "Billing service disconnected", null)
                    billingClient.endConnection()
                }
            }
        })
    }
}
