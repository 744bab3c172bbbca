// Hand-written TypeScript declarations: SahiDocumentor puts this file after the generated accessor APIs.
