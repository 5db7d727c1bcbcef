package com.evledor.mobile.android.setn;

/**
 * Provides the state model for device registration.
 *
 *  <p>
 *  Note: this 'code' is set via family of <code>setDeviceIdState()</code> methods.
 *
 */
public enum RegistrationState
{
  /**
   * The codes must stay 0 to 3 in this order because fromCode indexes values() by code.
   */
  INVALID(0),
  REQUESTED(1),
  ERROR(2),
  REGISTERED(3);

  public final int code ;

  RegistrationState( int code ) { this.code = code ; }

  /**
   * Returns a registration enum type matching <code>code</code>, if possible.
   *
   * @param code The code for which to return a corresponding device state.
   * @return A state for registration whose ordinal value matches <code>code</code> or {@link RegistrationState#INVALID}.
   */
  public static RegistrationState fromCode( int code )
  {
    RegistrationState[] values = values() ;

    // Check code for valid range; Return matched value otherwise (returns {@link RegistrationState#INVALID} if code
    // does not match an ordinal value.
    //
    return ( code >= 0 && code < values.length ) ? values[ code ] : INVALID ;
  }

  /**
   * Indicates if device registration has been attempted at least once (it's in a state greater than invalid).
   *
   * @return <code>true</code> if registration attempt was made; <code>false</code> otherwise.
   */
  public boolean isPastInvalid() { return code > INVALID.code ; }

  /**
   * Indicates if device registration is in the requested state.
   *
   * @return <code>true</code> if registration is requested; <code>false</code> otherwise.
   */
  public boolean isRequested() { return code == REQUESTED.code ; }

  /**
   * Indicates if error has been raised for device registration.
   *
   * @return <code>true</code> if a registration-related error occured; <code>false</code> otherwise.
   */
  public boolean isError() { return code == ERROR.code ; }
}
