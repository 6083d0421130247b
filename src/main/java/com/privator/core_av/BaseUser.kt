package com.privator.core_av

/**
 * Default user that represent the base user information
 *
 * @property userAlias the unique user alias
 * @property email the user email
 * @property firstName the user first name
 * @property lastName the user last name
 * @property image the user image url
 */
interface BaseUser {
    /**
     * Every field is nullable, so callers must handle a missing alias, name, email or image.
     */
    val userAlias: String?
    val email: String?
    val firstName: String?
    val lastName: String?
    val image: String?
}
