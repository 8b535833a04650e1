package com.obvovan.sdk.lmprinter

/**
 * Credential to connect specific channels.
 *
 * @param password password value.
 */
data class ChannelCredential private constructor(
    internal var password: String?,
    internal val type: Type,
) {
    companion object {
        /**
         * Create a credential to use as the printer admin password.
         *
         * @param password new password.
         * @return a credential.
         */
        fun printerAdminPassword(password: String): ChannelCredential {
            // Builder is private, so this factory is the only way to create a credential, and its
            // type is always the PrinterAdminPassword default.
            return ChannelCredential.Builder()
                .password(password)
                .build()
        }
    }

    enum class Type {
        PrinterAdminPassword,
    }

    private class Builder {
        /**
         * Stays null until password() is called. The factory always sets it.
         */
        var password: String? = null
            private set
        var type = Type.PrinterAdminPassword
            private set

        fun password(password: String): Builder {
            this.password = password
            return this
        }

        fun type(type: Type): Builder {
            this.type = type
            return this
        }

        fun build(): ChannelCredential {
            return ChannelCredential(
                password = password,
                type = type,
            )
        }
    }
}
