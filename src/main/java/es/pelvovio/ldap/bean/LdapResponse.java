package es.pelvovio.ldap.bean;

/**
 * Resultado de una autenticación LDAP: si ha tenido éxito, la descripción del error
 * en caso contrario, y el DNI, nombre y apellidos de la persona autenticada.
 */
public class LdapResponse {

	/**
	 * Null until set, which is why the tests compare against Boolean.TRUE and Boolean.FALSE
	 * instead of unboxing.
	 */
	private Boolean success;
	private String errorDescription;
	/**
	 * The login tests expect these to stay null for a person lacking the attributes; apellido2 can
	 * also be an empty string.
	 */
	private String dni;
	private String nombre;
	private String apellido1;
	private String apellido2;

	public Boolean getSuccess() {
		return success;
	}

	public void setSuccess(final Boolean success) {
		this.success = success;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(final String errorDescription) {
		this.errorDescription = errorDescription;
	}

	public String getDni() {
		return dni;
	}

	public void setDni(final String dni) {
		this.dni = dni;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(final String nombre) {
		this.nombre = nombre;
	}

	public String getApellido1() {
		return apellido1;
	}

	public void setApellido1(final String apellido1) {
		this.apellido1 = apellido1;
	}

	public String getApellido2() {
		return apellido2;
	}

	public void setApellido2(final String apellido2) {
		this.apellido2 = apellido2;
	}
}
