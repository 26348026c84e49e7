/*
 * Composite X509KeyManager that answers each query from every key manager registered in the shared
 * per-server map of SctSslManager. Alias lists are concatenated from all managers. Single answers
 * (chosen alias, private key, chain) come from the first manager that returns non-null, in the
 * map's iteration order. For a ConcurrentHashMap that order is unspecified, so with the same alias
 * under two servers, which server's key is used is not fixed. The map is read live on each call.
 */
package com.amazon.sct.ssl.manager;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.X509KeyManager;

public class SctX509KeyManager implements X509KeyManager {

    /**
     * Live reference to SctSslManager's map, not a copy.
     */
    private final Map<String,List<X509KeyManager>> keyManagers;

    public SctX509KeyManager(Map<String,List<X509KeyManager>> keyManagers) {
        this.keyManagers = keyManagers;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // Concatenates the aliases of all managers, skipping null answers. Example: lists of 2 and
        // 3 aliases give one array of 5. The result stays null when no manager has any.
        String[] result = null;
        for (List<X509KeyManager> x509KeyManagers : keyManagers.values()) {
                for (X509KeyManager x509KeyManager : x509KeyManagers) {
                    String[] clientAliases = x509KeyManager.getClientAliases(keyType, issuers);
                    if (clientAliases == null) {
                        continue;
                    }
                    if (result == null) {
                        result = new String[clientAliases.length];
                        System.arraycopy(clientAliases, 0, result, 0, clientAliases.length);
                    } else {
                        String[] buf = result;
                        result = new String[result.length + clientAliases.length];
                        System.arraycopy(buf, 0, result, 0, buf.length);
                        System.arraycopy(clientAliases, 0, result, buf.length, clientAliases.length);
                    }
                }
        }
        return result;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        // Returns the first non-null alias in map iteration order, or null when nothing is
        // registered.
        for (List<X509KeyManager> x509KeyManagers : keyManagers.values()) {
            for (X509KeyManager x509KeyManager : x509KeyManagers) {
                String result = x509KeyManager.chooseClientAlias(keyType, issuers, socket);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        // Same concatenation as getClientAliases, for server-side aliases.
        String[] result = null;
        for (List<X509KeyManager> x509KeyManagers : keyManagers.values()) {
            for (X509KeyManager x509KeyManager : x509KeyManagers) {
                String[] serverAliases = x509KeyManager.getServerAliases(keyType, issuers);
                if (serverAliases == null) {
                    continue;
                }
                if (result == null) {
                    result = new String[serverAliases.length];
                    System.arraycopy(serverAliases, 0, result, 0, serverAliases.length);
                } else {
                    String[] buf = result;
                    result = new String[result.length + serverAliases.length];
                    System.arraycopy(buf, 0, result, 0, buf.length);
                    System.arraycopy(serverAliases, 0, result, buf.length, serverAliases.length);
                }
            }
        }
        return result;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        // First non-null alias wins, as in chooseClientAlias.
        for (List<X509KeyManager> x509KeyManagers : keyManagers.values()) {
            for (X509KeyManager x509KeyManager : x509KeyManagers) {
                String result = x509KeyManager.chooseServerAlias(keyType, issuers, socket);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        X509Certificate[] result = null;
        // The loop runs over every manager even after a chain is found, but later chains are
        // ignored.
        for (List<X509KeyManager> x509KeyManagers : keyManagers.values()) {
            for (X509KeyManager x509KeyManager : x509KeyManagers) {
                X509Certificate[] chain = x509KeyManager.getCertificateChain(alias);
                // Only the first chain found is kept, matching the key getPrivateKey returns.
                if (chain != null && result == null) {
                    result = new X509Certificate[chain.length];
                    System.arraycopy(chain, 0, result, 0, chain.length);
                }
            }
        }
        return result;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        // First non-null key in map iteration order, the same order getCertificateChain uses.
        for (List<X509KeyManager> x509KeyManagers : keyManagers.values()) {
            for (X509KeyManager x509KeyManager : x509KeyManagers) {
                PrivateKey privateKey = x509KeyManager.getPrivateKey(alias);
                if (privateKey != null) {
                    return privateKey;
                }
            }
        }
        return null;
    }
}
