package com.aldevex.models

/** Base of the app's data models. */
abstract class BaseModel
