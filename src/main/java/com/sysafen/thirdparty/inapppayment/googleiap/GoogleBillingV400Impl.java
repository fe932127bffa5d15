/*
 * Connects the Enhance payment bridge to the Google Play billing client and keeps its product list
 * in step with the store. The constructor builds a map from Enhance ids to store SKU ids, creates
 * the client and connects; once setup finishes it asks the listener to refresh all products.
 * Loading details runs as a chain: "inapp" details are queried first, then that type's purchases,
 * then the same for "subs", and finally the listener commits the products. Purchases whose
 * signatures pass verification attach their tokens to products. Billing flow results are reduced
 * to one state, which is posted to the bridge on the main thread.
 */
package com.sysafen.thirdparty.inapppayment.googleiap;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.inapppayment.Product;
import com.sysafen.thirdparty.inapppayment.GoogleInAppPayment;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingV400Impl extends GoogleBillingVersionImpl {

	private BillingClient billingClient;
	/**
	 * Bound to the main looper, so purchase result callbacks reach the bridge on the main thread
	 * whatever thread the billing listener runs on.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Product that also keeps the SkuDetails a billing flow needs. The field is transient, so
	 * serializers that honour the keyword skip it.
	 */
	private class GoogleProduct extends Product {

		private transient SkuDetails skuDetails;


		public GoogleProduct(SkuDetails skuDetails, String type, String serverSkuId, String serverClientSkuId) {
			super(type, serverSkuId, serverClientSkuId);
			this.skuDetails = skuDetails;
		}


		public SkuDetails getGoogleSkuDetails() {
			return skuDetails;
		}

	}

	/**
	 * Receives billing flow results. Only the state of the last purchase in the list reaches the
	 * callback. A verified PURCHASED purchase stores its token on each matching product and logs a
	 * success event with the raw data and signature. onProductOrdered fires for every SKU of that
	 * purchase, even when no product is found for it.
	 */
	private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			int responseCode = billingResult.getResponseCode();
			
			// Stays UNSPECIFIED for a non-OK response or a null list, so cancelled or failed flows
			// report failure.
			int purchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;

			if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {

				try {
					for (Purchase purchase : purchases) {
						String purchaseData = purchase.getOriginalJson();
						String purchaseSignature = purchase.getSignature();

						// Parsing throws on malformed purchase data
						JSONObject purchaseJson = new JSONObject(purchaseData);
						
						List<String> prodIds = purchase.getSkus();
						String orderId = purchase.getOrderId();
						long purchaseTime = purchase.getPurchaseTime();
						String purchaseToken = purchase.getPurchaseToken();
						purchaseState = purchase.getPurchaseState();
						
						
						logDebug("Purchased [purchase state: " + purchaseState + "]");
						
						
						if (purchaseState == Purchase.PurchaseState.PURCHASED) {
							if (verifyPurchase(base64EncodedPublicKey, purchaseData, purchaseSignature)) {
								for (String prodId : prodIds) {
									logDebug("  * purchased sku: " + prodId);
									
									Product product = implListener.getProduct(prodId);
									if (product != null) {
										product.addPurchaseToken(purchaseToken);
										
										HashMap<String, String> additionalInfo = new HashMap<String, String>();
										additionalInfo.put("purchaseData", purchaseData);
										additionalInfo.put("dataSignature", purchaseSignature);
										
										implListener.logPurchaseSuccessEvent(prodId, product.priceCurrencyCode, product.getPrice(), additionalInfo);
									} else {
										logDebug("Can't log purchase event, because can't find product by sku: " + prodId + ".");
									}
									
									implListener.onProductOrdered(prodId, orderId, purchaseTime);
								}
							} else {
								purchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;		// unverified: not a success
							}
						}
					}
				} catch (Exception e) {
					// An exception ends the loop, but the state reached before it is still
					// reported below.
					e.printStackTrace();
				}
			}
			
			// Example: one pending purchase gives PENDING and onPurchasePending. A verified
			// purchased one gives onPurchaseSuccess. A user cancel (non-OK code) gives
			// onPurchaseFailed.
			callPurchaseResultCallback(purchaseState);
		}

	};
	
	/**
	 * PURCHASED maps to success and PENDING to pending. Anything else, including UNSPECIFIED, maps
	 * to failure.
	 */
	private void callPurchaseResultCallback(int purchaseState) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (purchaseState == Purchase.PurchaseState.PURCHASED) {
					enhanceAdapterBridge.onPurchaseSuccess();
				} else if(purchaseState == Purchase.PurchaseState.PENDING) {
					enhanceAdapterBridge.onPurchasePending();					
				} else {
					enhanceAdapterBridge.onPurchaseFailed();
				}
			}
		});
	}
	
	/**
	 * Keys are Enhance ids and values are store SKU ids. The values are sent to the store, and the
	 * keys are recovered by reverse lookup.
	 */
	private Map<String, String> skuList;

	/**
	 * Base64 X.509 RSA public key that verifyPurchase checks every purchase signature against.
	 */
	private String base64EncodedPublicKey = "";


	public GoogleBillingV400Impl(
			GoogleInAppPayment enhanceAdapterBridge,
			GoogleBillingImplListener implListener,
			Map<String, String> defaultSkuList) {
		super(enhanceAdapterBridge, implListener, defaultSkuList);
		
		skuList = defaultSkuList;
		
		base64EncodedPublicKey = Enhance.getStringMetadata("fgl.googleiap.license_key");

		// Load SKU List from default or from XML
		if (skuList == null || skuList.isEmpty()) {
			// Used only when the caller gave no map or an empty one.
			skuList = createSkuListFromManifest();
		}


		// Reports availability to the listener. The product refresh starts whatever response code
		// setup returned, while a disconnect only reports that billing is unavailable.
		class InnerBillingClientStateListener implements BillingClientStateListener {

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				implListener.reportBillingAvailability(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
				onIAPServiceConnected();
			}

			@Override
			public void onBillingServiceDisconnected() {
				implListener.reportBillingAvailability(false);
			}

		}

		// Create billing client
		billingClient = BillingClient.newBuilder(Enhance.getApplicationContext())
									 .setListener(purchasesUpdatedListener)
		                             .enablePendingPurchases()
		                             .build();

		// Start the setup process
		billingClient.startConnection(new InnerBillingClientStateListener());
	}


	/**
	 * This creates a SKU list from the manifest, when it's not otherwise provided.
	 * @return A map from Enhance SKU IDs to service SKU IDs
	 */
	private Map<String, String> createSkuListFromManifest() {
		// Expects metadata such as {"skus":[{"enhance_id":"gems","service_sku_id":"store.gems"}]}.
		// Blank or missing metadata gives an empty map. A JSON error stops parsing, but entries
		// read before it are kept.
		Map<String, String> skuList = new HashMap<>();
		String data = Enhance.getStringMetadata("fgl.googleiap.sku_list");
		
		if (data != null && !data.trim().equals("")) {
			
			try {
				JSONObject json = new JSONObject(data);
				JSONArray skus = json.getJSONArray("skus");
				
				int nr = skus.length();
				
				for (int k = 0; k < nr; ++k) {
					JSONObject o = skus.getJSONObject(k);
					
					String id = o.getString("enhance_id");
					String serviceId = o.getString("service_sku_id");
					
					// If an enhance_id repeats, the later entry overwrites the earlier one.
					skuList.put(id, serviceId);
				}
			} catch (JSONException err) {
				err.printStackTrace();
			}
		}
		
		return skuList;
	}


	/**
	 * Linear reverse search. If two Enhance ids share a SKU, the one HashMap iteration meets first
	 * wins. Returns null when none match.
	 */
	private String getClientSkuByServiceSku(String serviceSku) {
		for (String clientSku : skuList.keySet()) {
			if (skuList.get(clientSku).equals(serviceSku)) {
				return clientSku;
			}
		}
		return null;
	}


	@Override
	public void loadSkuDetails() {
		// Starts the chain with in-app items; onIAPSkuDetailsLoaded then moves on to
		// subscriptions.
		loadIAPSkusDetails("inapp", skuList);
	}


	private void loadIAPSkusDetails(String productType, Map<String, String> skuList) {
		// Keyed by store SKU, so SKUs named in purchases can be matched to the products just
		// built.
		final Map<String, Product> productHelpMap = new HashMap<String, Product>();
		final String pType = productType;

		List<String> idList = new ArrayList<>(skuList.values());

		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(idList).setType(productType);

		billingClient.querySkuDetailsAsync(params.build(),
			new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
					List<Product> products = new ArrayList<Product>();

					try {

						int responseCode = billingResult.getResponseCode();

						if (responseCode != BillingClient.BillingResponseCode.OK) {
							logDebug("Billing Result Code is different than 0 (received code: " + responseCode + "). Abort.");
							// Passing null adds no products but still advances the chain, so a
							// failed type does not block the other type or the commit.
							onIAPSkuDetailsLoaded(pType, null);

							return;
						}

						for (SkuDetails details: skuDetailsList) {
							String productType = ((details.getType().equals(BillingClient.SkuType.INAPP)) ? "inapp" : "subs");
							String serviceId = details.getSku();
							// Null when the store returns a SKU that has no entry in skuList.
							String enhanceId = getClientSkuByServiceSku(serviceId);

							Product product = new GoogleProduct(details, productType, serviceId, enhanceId);
							product.localisedPrice = details.getPrice();
							product.priceAmountMicros = details.getPriceAmountMicros();
							product.priceCurrencyCode = details.getPriceCurrencyCode();
							product.title = details.getTitle();
							product.description = details.getDescription();

							logDebug("product loaded: " + product);

							products.add(product);
							productHelpMap.put(serviceId, product);
						}

						/** Query purchases from Google Play **/
						billingClient.queryPurchasesAsync(
								pType,
								new PurchasesResponseListener() {
									@Override
									public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
										int purchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
										// On a non-OK purchase result, the products are still
										// reported, just without purchase state or tokens.
										if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
											for (Purchase purchase : list) {

												// Unverified purchases are neither attached to
												// products nor acknowledged.
												if (!verifyPurchase(base64EncodedPublicKey, purchase.getOriginalJson(), purchase.getSignature())) {
													logDebug("Skipping purchase whose signature could not be verified.");
													continue;
												}

												List<String> ids = purchase.getSkus();
												String purchaseToken = purchase.getPurchaseToken();
												boolean isAcknowledged = purchase.isAcknowledged();
												purchaseState = purchase.getPurchaseState();

												for (String id : ids) {
													logDebug("  * purchased sku: " + id);

													Product tempProduct = productHelpMap.get(id);
													if (tempProduct != null) {
														// Each product covered by this purchase takes its
														// state and token, so already-owned items are known
														// before the products are added.
														tempProduct.purchaseState = purchaseState;
														tempProduct.addPurchaseToken(purchaseToken);
													} else {
														logDebug("Can't find product for purchase [purchase sku: " + id + "]");
													}
												}

												// Only PURCHASED, unacknowledged purchases are
												// acknowledged. Pending ones are left alone.
												if (purchaseState == Purchase.PurchaseState.PURCHASED) {
													if(!isAcknowledged) {
														AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
																.setPurchaseToken(purchase.getPurchaseToken())
																.build();
														billingClient.acknowledgePurchase(params,
																new AcknowledgePurchaseResponseListener() {
																	@Override
																	public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

																	}
																});
													}

												} else {
													logDebug("State of purchase is different than 'purchased'. Current state is: " + purchaseState);
												}
											}

										}

										// Runs only after the purchase query, so products already
										// carry their tokens when they reach the listener.
										onIAPSkuDetailsLoaded(pType, products);
									}
								}
						);
					} catch (Exception e) {
						e.printStackTrace();
						// An exception before the purchase query still advances the chain with
						// null.
						onIAPSkuDetailsLoaded(pType, null);
					} catch (Error e) {
						// An Error is only printed, so the chain stops and commitProducts is not
						// reached.
						e.printStackTrace();
					}
				}
			}
		);
	}

	private void onIAPServiceConnected() {
		implListener.updateAndCacheAllProducts();
	}


	/**
	 * "inapp" leads to loading "subs", and "subs" leads to commitProducts. This gives one commit
	 * per loadSkuDetails, after both types.
	 */
	private void onIAPSkuDetailsLoaded(String pType, List<Product> products) {
		if (products != null) {
			implListener.addProducts(products);
		}

		if (pType.equals("inapp")) {
			loadIAPSkusDetails("subs", skuList);
		} else {
			implListener.commitProducts();
		}
	}

	/**
	 * Decodes the key, then checks an SHA1withRSA signature over the raw purchase JSON. Any
	 * exception, such as a bad key or bad Base64, returns false, as does a mismatch.
	 */
	private boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		try {
			byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				logDebug("Signature verification failed.");
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Purchase specified productID.
	 */
	@Override
	public void purchase(String clientSku) {

		Product p = implListener.getProduct(clientSku);


		// Fails for an unknown product, or for an in-app item the user already holds (item count
		// above zero).
		if (p == null || (p.getItemCount() > 0 && p.type == "inapp")) {
			enhanceAdapterBridge.onPurchaseFailed();
			return;
		} else  {
			// Products built by loadIAPSkusDetails are GoogleProduct instances, which carry the
			// SkuDetails the flow needs.
			GoogleProduct gp = (GoogleProduct) p;

			if (gp == null) {
				enhanceAdapterBridge.onPurchaseFailed();
				return;
			}

			if (p.type.equals("inapp")) {
				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setSkuDetails(gp.getGoogleSkuDetails())
						.build();

				// The outcome arrives later through purchasesUpdatedListener, not from this call.
				billingClient.launchBillingFlow(Enhance.getForegroundActivity(), flowParams);
			} else {
				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setSkuDetails(gp.getGoogleSkuDetails())
						.build();

				billingClient.launchBillingFlow(Enhance.getForegroundActivity(), flowParams);
			}
			return;
		}
	}


	@Override
	public void consume(final String clientSku) {
		Product p = implListener.getProduct(clientSku);

		if (p == null) {
			enhanceAdapterBridge.onConsumeFailed();
			return;
		} else  {
			try {

				// Only the first stored token is consumed. A product with no token fails at once.
				String token = p.getFirstPurchaseToken();
				if(token != null) {
					ConsumeParams consumeParams = ConsumeParams.newBuilder()
							.setPurchaseToken(token)
							.build();

					ConsumeResponseListener listener = new ConsumeResponseListener() {
						@Override
						public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
							if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
								enhanceAdapterBridge.onConsumeSuccess();
							} else {
								enhanceAdapterBridge.onConsumeFailed();
							}
						}
					};
					billingClient.consumeAsync(consumeParams, listener);

				} else {
					enhanceAdapterBridge.onConsumeFailed();
				}
			} catch(Exception e) {
				// An exception is only printed, so neither consume callback fires.
				e.printStackTrace();
			} catch(Error e) {
				e.printStackTrace();
			}

			return;
		}
	}


	@Override
	public String getImplVersion() {
		// Appears as the prefix in every debug log line.
		return "4.0.0";
	}
}
