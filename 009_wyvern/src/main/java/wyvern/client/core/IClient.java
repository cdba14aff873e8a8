/*
 * Running client's accessors; Config matches its bootstrap key against bootstrap settings.
 */
package wyvern.client.core;

public interface IClient {
  public String getVersion();
  public ClientControl getClientControl();
  public ClientWriter getWriter();
  public boolean connected();

  public String getBootstrapKey();
}
