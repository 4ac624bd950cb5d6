package com.aldevex.mappers;

/** Turns the body of a server's answer into a model. */
public interface Mapper<T> {
    T map(String response) throws Exception;
}
