// Stand-in for the platform's sign-in service (android.credentials.CredentialManager) under
// Robolectric, where the real service never answers. It answers a Google ID request for the
// device's first Google account with an unsigned ID token built through googleid's own API, and
// with no credential when the device has no Google account. Registered in robolectric.properties.
package com.evtarix.app.stubs

import android.accounts.AccountManager
import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

@Implements(CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
  @Implementation
  fun getCredential(context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
                    executor: Executor, callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>) {
    val hesap = AccountManager.get(context).getAccountsByType("com.google").firstOrNull()
    val secenek = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
    executor.execute {
      if (hesap == null || secenek == null) {
        callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no Google account"))
        return@execute
      }
      val istemci = GetGoogleIdOption.createFrom(secenek.credentialRetrievalData).serverClientId
      val govde = JSONObject().put("sub", hesap.name).put("email", hesap.name).put("aud", istemci)
      val jeton = listOf(JSONObject().put("alg", "none"), govde).joinToString(".", postfix = ".") {
        Base64.encodeToString(it.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
      }
      val kimlik = GoogleIdTokenCredential.Builder().setId(hesap.name).setIdToken(jeton).build()
      callback.onResult(GetCredentialResponse(Credential(kimlik.type, kimlik.data)))
    }
  }
}
