/*
 * Jackson message converter whose reading step delegates to PasNLHttpMessageConverter. Each caught
 * exception is rethrown as is, so its behaviour matches the parent's.
 */
package com.dalmevik.pasnl.api;

import java.io.IOException;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageNotReadableException;

public class DebugJacksonHttpMessageConverter extends PasNLHttpMessageConverter {
    @Override
    protected Object readInternal(Class<?> clazz, HttpInputMessage inputMessage) throws IOException, HttpMessageNotReadableException {
        try {
            return super.readInternal(clazz, inputMessage);

        } catch (IOException exceptionIO) {
            throw exceptionIO;

        } catch (HttpMessageNotReadableException exceptionNotReadable) {
            throw exceptionNotReadable;

        }

    }
}
