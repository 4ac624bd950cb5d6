/*
 * Serializable response that carries the registered email, which may be null.
 */
package com.aldevex.models

import kotlinx.serialization.Serializable

@Serializable
data class RegistrationResponse(val email: String?)
