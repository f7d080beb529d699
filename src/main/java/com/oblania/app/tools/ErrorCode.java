package com.oblania.app.tools;

/** An error code of the API server; the codes themselves travel as strings in ParseResultBean. */
public class ErrorCode {
}
