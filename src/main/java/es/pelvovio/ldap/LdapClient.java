package es.pelvovio.ldap;

import es.pelvovio.ldap.bean.LdapResponse;

/**
 * Interfaz del componente. Define los métodos de los que consta el componente.
 */
public interface LdapClient {

	/**
	 * Realiza una autenticación LDAP.<br>
	 * Si la autenticación es correcta, devolverá un objeto LdapResponse con su atributo success a true.<br>
	 * En caso contrario devolverá un objeto LdapResponse con su atributo success a false.
	 * @param identificador
	 * @param password
	 * @return Información de la autenticación realizada.
	 */
	public LdapResponse login(String identificador, String password);

}
