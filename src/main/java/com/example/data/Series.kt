/*
 * Declares Series as an empty class with no properties or members.
 */
package com.example.data

class Series
