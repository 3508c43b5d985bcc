/*
 * Runs a Play Billing subscription for one configured monthly product and publishes the outcome as
 * a StateFlow of SubscriptionUi. refresh() loads the server configuration, connects a
 * BillingClient, queries the product, picks the single acceptable offer and then restores existing
 * purchases, which processPurchases checks with the server. purchase() repeats that refresh before
 * it opens the billing flow, and the client's purchase listener routes its results back through
 * the same serialized launcher. The client, configuration, product and offer fields are cached
 * between operations and cleared by close(), which is meant to be the final call.
 */
package com.taltavex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.PlayBillingApi
import com.taltavex.core.network.PlayBillingConfiguration
import com.taltavex.core.network.PlaySubscriptionStatus
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * api may be null; refresh then reports UNAVAILABLE and processPurchases returns without changing
 * anything.
 */
internal class RavenSubscriptionController(
    private val context: Context,
    private val api: PlayBillingApi?,
) {
    /**
     * Written only from coroutines on the main dispatcher or from the public methods, so readers
     * see one consistent snapshot at a time.
     */
    private val mutable = MutableStateFlow(SubscriptionUi())
    val state: StateFlow<SubscriptionUi> = mutable.asStateFlow()

    /**
     * A SupervisorJob keeps one failed operation from cancelling the others; close() cancels it,
     * after which new launches never run their block.
     */
    private val job = SupervisorJob()
    /**
     * Main.immediate keeps all field and state writes on the main thread, including writes that
     * follow billing callbacks.
     */
    private val scope = CoroutineScope(job + Dispatchers.Main.immediate)
    /**
     * Held for the whole operation, across every suspension, so a listener update that arrives
     * during refresh waits until refresh has finished.
     */
    private val mutex = Mutex()
    /**
     * Built once by the first successful refresh and reused by later ones; close() ends its
     * connection and drops it.
     */
    private var client: BillingClient? = null
    private var configuration: PlayBillingConfiguration? = null
    private var product: ProductDetails? = null
    private var offer: ProductDetails.SubscriptionOfferDetails? = null
    /**
     * Checked after suspension points so that work resuming after close() does not write state.
     */
    private var closed = false

    // Runs one billing operation at a time, bounded by an overall timeout.
    private fun launchOwned(block: suspend () -> Unit) {
        // The 45 s limit starts only once the mutex is acquired, so time spent queued behind
        // another operation does not count against it.
        scope.launch {
            mutex.withLock {
                if (closed) return@launch
                try {
                    withTimeout(45_000) {
                        block()
                    }
                } catch (_: TimeoutCancellationException) {
                    if (!closed) {
                        mutable.value = mutable.value.copy(
                            busy = false,
                            message = SubscriptionMessage.RETRY,
                        )
                    }
                } catch (error: CancellationException) {
                    // Rethrown so cancellation from close() ends the coroutine rather than being
                    // reported as an error.
                    throw error
                } catch (_: Exception) {
                    if (!closed) {
                        mutable.value = mutable.value.copy(
                            busy = false,
                            message = SubscriptionMessage.RETRY,
                        )
                    }
                }
            }
        }
    }

    fun refresh() {
        launchOwned { refreshOwned() }
    }

    private suspend fun refreshOwned() {
        val endpoint = api
        if (endpoint == null) {
            // Replaces the whole state, so any earlier price, status and configured flag are
            // dropped.
            mutable.value = SubscriptionUi(message = SubscriptionMessage.UNAVAILABLE)
            return
        }
        mutable.value = mutable.value.copy(
            busy = true,
            message = SubscriptionMessage.LOADING,
        )
        try {
            // A failed request, an unavailable configuration, or a package name that differs from
            // the running app's all yield null.
            val configured = (endpoint.configuration() as? NetworkResult.Success<PlayBillingConfiguration>)
                ?.value
                ?.takeIf { it.available && it.packageName == context.packageName }
            // The cached values are cleared so that purchase() and manage() cannot act on a
            // product from an earlier configuration.
            if (configured == null) {
                configuration = null
                product = null
                offer = null
                mutable.value = SubscriptionUi(message = SubscriptionMessage.UNAVAILABLE)
                return
            }
            configuration = configured
            // The listener hands each purchase update to launchOwned, so it runs only after the
            // current operation releases the mutex. Pending purchases are enabled for one-time
            // products, and the service reconnects on its own.
            val readyClient = client ?: BillingClient.newBuilder(context.applicationContext)
                .setListener { result, purchases ->
                    launchOwned {
                        when (result.responseCode) {
                            BillingClient.BillingResponseCode.OK -> {
                                processPurchases(purchases.orEmpty())
                            }

                            BillingClient.BillingResponseCode.USER_CANCELED -> {
                                mutable.value = mutable.value.copy(
                                    busy = false,
                                    message = SubscriptionMessage.CANCELED,
                                )
                            }

                            // The store reports an existing subscription, so the owned purchases
                            // are queried again and passed through verification.
                            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                                restoreOwned()
                            }

                            else -> {
                                mutable.value = mutable.value.copy(
                                    busy = false,
                                    message = SubscriptionMessage.RETRY,
                                )
                            }
                        }
                    }
                }
                .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder().enableOneTimeProducts().build(),
                )
                .enableAutoServiceReconnection()
                .build()
                .also { client = it }
            // A timeout here is caught below and shown as STORE, the same message used for a
            // refused connection.
            if (!readyClient.isReady) {
                val connected = withTimeout(15_000) {
                    connect(readyClient)
                }
                if (!connected) {
                    mutable.value = mutable.value.copy(
                        busy = false,
                        message = SubscriptionMessage.STORE,
                    )
                    return
                }
            }
            // Null when the query fails or when it does not return exactly one subscription with
            // this id.
            val details = withTimeout(15_000) {
                queryProduct(readyClient, configured.productId)
            }
            // Zero or several accepted offers both leave matchingOffer null. The currency is read
            // only from an offer that has exactly one pricing phase.
            val matchingOffer = details?.subscriptionOfferDetails.orEmpty()
                .filter { candidate ->
                    RavenMonthlyPlanRules.accepts(
                        expectedPlan = configured.basePlanId,
                        plan = candidate.basePlanId,
                        offerId = candidate.offerId,
                        installments = candidate.installmentPlanDetails != null,
                        phases = candidate.pricingPhases.pricingPhaseList.map { phase ->
                            Triple(
                                phase.billingPeriod,
                                phase.recurrenceMode,
                                phase.priceAmountMicros,
                            )
                        },
                        currency = candidate.pricingPhases.pricingPhaseList.singleOrNull()
                            ?.priceCurrencyCode
                            .orEmpty(),
                    )
                }.singleOrNull()
            // The product is kept even when no offer matched; purchase() later stops at the
            // missing offer.
            product = details
            offer = matchingOffer
            // A price is shown only for a single-phase offer whose formatted text is non-blank and
            // at most 120 characters; otherwise the price becomes null.
            val localizedPrice = matchingOffer?.pricingPhases?.pricingPhaseList
                ?.singleOrNull()
                ?.formattedPrice
                ?.takeIf { it.isNotBlank() && it.length <= 120 }
            // configured turns true even when no offer matched. purchase() then stops at the offer
            // check.
            mutable.value = mutable.value.copy(
                price = localizedPrice,
                configured = true,
            )
            // restoreOwned bounds its own query at 15 s, so verification and the status call share
            // whatever remains of these 20 s.
            withTimeout(20_000) {
                restoreOwned()
            }
        } catch (_: TimeoutCancellationException) {
            if (!closed) {
                mutable.value = mutable.value.copy(
                    busy = false,
                    message = SubscriptionMessage.STORE,
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (!closed) {
                mutable.value = mutable.value.copy(
                    busy = false,
                    message = SubscriptionMessage.RETRY,
                )
            }
        }
    }

    /**
     * Resumes once with true only for an OK setup. The isActive guard matters because the listener
     * can fire again later, for example on disconnect, and a second resume would throw.
     */
    private suspend fun connect(connection: BillingClient): Boolean = suspendCancellableCoroutine { channel ->
        connection.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (channel.isActive) channel.resume(result.responseCode == BillingClient.BillingResponseCode.OK)
            }

            override fun onBillingServiceDisconnected() {
                if (channel.isActive) channel.resume(false)
            }
        })
    }

    private suspend fun queryProduct(connection: BillingClient, productId: String): ProductDetails? =
        suspendCancellableCoroutine { channel ->
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build(),
                    ),
                )
                .build()
            // Late callbacks after a timeout are ignored because the continuation is no longer
            // active.
            connection.queryProductDetailsAsync(params) { result, details ->
                if (!channel.isActive) return@queryProductDetailsAsync
                channel.resume(
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Extra or mismatched entries are discarded; two entries that both match
                        // also give null.
                        details.productDetailsList.filter {
                            it.productId == productId && it.productType == BillingClient.ProductType.SUBS
                        }.singleOrNull()
                    } else {
                        null
                    },
                )
            }
        }

    /**
     * Without a client it returns and leaves the state unchanged.
     */
    suspend fun restoreOwned() {
        val connection = client ?: return
        // A failed query or a non-OK response becomes null and is shown as STORE, not as "no
        // purchase".
        val purchases = withTimeout(15_000) {
            suspendCancellableCoroutine<List<Purchase>?> { channel ->
                val params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
                connection.queryPurchasesAsync(params) { result, purchaseList ->
                    if (channel.isActive) {
                        channel.resume(
                            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                                // Copied to a list before leaving the callback.
                                purchaseList.toList()
                            } else {
                                null
                            },
                        )
                    }
                }
            }
        }
        if (purchases == null) {
            mutable.value = mutable.value.copy(
                busy = false,
                message = SubscriptionMessage.STORE,
            )
            return
        }
        processPurchases(purchases)
    }

    /**
     * Returns early, without touching state, when there is no api or configuration or after
     * close().
     */
    suspend fun processPurchases(purchases: List<Purchase>) {
        val endpoint = api ?: return
        val configured = configuration ?: return
        if (closed) return
        // Single-quantity purchases of the configured product that carry no account id or this account's id.
        val monthlyPurchases = purchases.filter { purchase ->
            purchase.packageName == configured.packageName &&
                purchase.products == listOf(configured.productId) &&
                purchase.quantity == 1 &&
                purchase.accountIdentifiers?.obfuscatedAccountId
                    ?.let { it.isEmpty() || it == configured.obfuscatedAccountId } != false
        }
        // For example, nine matching purchases are rejected outright, before any verification
        // request is sent.
        if (monthlyPurchases.size > 8) {
            mutable.value = mutable.value.copy(
                busy = false,
                message = SubscriptionMessage.REJECTED,
            )
            return
        }
        mutable.value = mutable.value.copy(
            busy = true,
            message = SubscriptionMessage.VERIFYING,
        )
        // latest keeps the first verified status unless a later one is active. Verifying inactive
        // A, then active B, then inactive C leaves B.
        var latest: PlaySubscriptionStatus? = null
        var verificationFailure = false
        monthlyPurchases
            .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            .forEach { purchase ->
                when (val result = endpoint.verify(purchase.purchaseToken)) {
                    is NetworkResult.Success -> {
                        if (latest == null || result.value.active) latest = result.value
                    }

                    is NetworkResult.Failure -> verificationFailure = true
                }
            }
        // The server's overall status wins; per-token results are used only when that call does
        // not succeed.
        val authoritativeStatus = (endpoint.status() as? NetworkResult.Success<PlaySubscriptionStatus>)
            ?.value
        val status = authoritativeStatus ?: latest
        if (closed) return
        // Pending purchases are not verified above; they only select the PENDING message.
        val pending = monthlyPurchases.any { it.purchaseState == Purchase.PurchaseState.PENDING }
        // Unlike the filter above, this matches any purchase that merely contains the product,
        // whatever its quantity, when it carries a different non-empty account id.
        val belongsToAnotherAccount = purchases.any { purchase ->
            purchase.packageName == configured.packageName &&
                purchase.products.contains(configured.productId) &&
                purchase.accountIdentifiers?.obfuscatedAccountId
                    ?.let { it.isNotEmpty() && it != configured.obfuscatedAccountId } == true
        }
        // The order of the cases sets their precedence. An active status shows NONE even alongside
        // pending purchases, and an inactive status with no matching purchases shows NO_PURCHASE.
        // A null status, or any failed verification without an active status, shows RETRY.
        mutable.value = mutable.value.copy(
            busy = false,
            message = when {
                status?.active == true -> SubscriptionMessage.NONE
                pending -> SubscriptionMessage.PENDING
                belongsToAnotherAccount -> SubscriptionMessage.OTHER_ACCOUNT
                !verificationFailure && status != null -> if (monthlyPurchases.isEmpty()) {
                    SubscriptionMessage.NO_PURCHASE
                } else {
                    SubscriptionMessage.NONE
                }

                else -> SubscriptionMessage.RETRY
            },
            status = status,
        )
    }

    fun purchase(activity: Activity) {
        if (closed || mutable.value.busy) return
        // A purchase can start only after a status is known and is inactive; a null status also
        // returns here.
        mutable.value.status?.takeUnless { it.active } ?: return
        launchOwned {
            // Refreshed first so the product, offer and status reflect the store at the moment of
            // purchase.
            refreshOwned()
            val currentStatus = mutable.value.status
            if (closed || currentStatus == null) return@launchOwned
            // The message after refresh must be NONE, NO_PURCHASE or CANCELED; RETRY, STORE,
            // PENDING, OTHER_ACCOUNT or UNAVAILABLE stop the purchase.
            if (currentStatus.active || mutable.value.message !in setOf(
                    SubscriptionMessage.NONE,
                    SubscriptionMessage.NO_PURCHASE,
                    SubscriptionMessage.CANCELED,
                )
            ) return@launchOwned
            val configured = configuration ?: return@launchOwned
            val selectedProduct = product ?: return@launchOwned
            val selectedOffer = offer ?: return@launchOwned
            val connection = client ?: return@launchOwned
            // An activity that is not a LifecycleOwner passes the lifecycle test; the check
            // applies only when a lifecycle is available.
            if (!connection.isReady || activity.isFinishing || (activity as? LifecycleOwner)
                    ?.lifecycle
                    ?.currentState
                    ?.isAtLeast(Lifecycle.State.RESUMED) == false
            ) return@launchOwned
            // After an OK launch, busy stays true until the listener delivers the result.
            mutable.value = mutable.value.copy(
                busy = true,
                message = SubscriptionMessage.VERIFYING,
            )
            try {
                val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(selectedProduct)
                    .setOfferToken(selectedOffer.offerToken)
                    .build()
                val params = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listOf(productParams))
                    .setObfuscatedAccountId(configured.obfuscatedAccountId)
                    .build()
                val result = connection.launchBillingFlow(activity, params)
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    mutable.value = mutable.value.copy(
                        busy = false,
                        message = SubscriptionMessage.RETRY,
                    )
                    // RETRY is set first; restoreOwned may then replace it with the verified
                    // outcome.
                    if (result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        restoreOwned()
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                mutable.value = mutable.value.copy(
                    busy = false,
                    message = SubscriptionMessage.STORE,
                )
            }
        }
    }

    /**
     * Runs directly on the caller's thread, outside the mutex. It returns false before any
     * configuration exists, and returns false and shows STORE when the activity cannot be started.
     */
    fun manage(): Boolean = try {
        val configured = configuration ?: return false
        val uri = Uri.Builder()
            .scheme("https")
            .authority("play.google.com")
            .path("/store/account/subscriptions")
            .appendQueryParameter("sku", configured.productId)
            .appendQueryParameter("package", configured.packageName)
            .build()
        // FLAG_ACTIVITY_NEW_TASK is required because the context need not be an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: Exception) {
        mutable.value = mutable.value.copy(
            message = SubscriptionMessage.STORE,
        )
        false
    }

    fun close() {
        // Set before cancelling, so any work that resumes skips its state writes; the controller
        // cannot be reused afterwards.
        closed = true
        job.cancel()
        client?.endConnection()
        client = null
        product = null
        offer = null
        configuration = null
    }
}
