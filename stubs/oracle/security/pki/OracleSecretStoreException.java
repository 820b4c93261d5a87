/*
 * Stand-in for the wallet library's exception (oracle.security.pki), which
 * cannot be had here: raised when a credential cannot be stored in a wallet.
 */
package oracle.security.pki;

public class OracleSecretStoreException extends Exception
{
  public OracleSecretStoreException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
