package com.amazon.sct.util;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A structure used to chain a set of operations. It contains the result of such
 * an operation but allow to skip processing further operations if a failure
 * occured. Similar to {@link java.util.Optional} it handles an exception or
 * missing value implicitely but can pass it to the caller if the value is
 * missing.
 * 
 * @param <T> the type of the contained value
 */
public abstract class Result<T> {

   /**
    * Only Success and Fail extend this class.
    */
   private Result() {
      // all instances of the class are either Success or Fail
   }

   /**
    * Factory method to create a success result.
    * 
    * @param <T> the type of the contained value
    * 
    * @param value the value to store in this result
    * 
    * @return the resulting result
    */
   public static <T> Result<T> success(T value) {
      // All null successes share one instance. Such a result is a success whose get() returns
      // null.
      return (value == null) ? Success.NULL : new Success<>(value);
   }

   /**
    * Factory method to create a failure result without associated throwable.
    * 
    * @param <T> the type of the contained value
    * @return the resulting result
    */
   public static <T> Result<T> fail() {
      // Fail holds no T, so one shared instance serves every type parameter.
      return Fail.FAIL_NO_EXCEPTION;
   }

   /**
    * Factory method to create a failure result with associated throwable.
    * 
    * @param <T> the type of the contained value
    * @param cause the thrown cause
    * @return the resulting result
    */
   public static <T> Result<T> fail(Throwable cause) {
      return (cause == null) ? Fail.FAIL_NO_EXCEPTION : new Fail<>(cause);
   }

   /**
    * Factory method to create a success result from a supplier that could throw
    * an exception. If an error occurs anywhere in the chain, it will be saved in
    * a failure result.
    * 
    * @param <T> the type of the contained value
    * @param <X> the type of throwables the supplier may throw
    * @param supplier the supplier producing the result or throwing an error
    * @return the resulting result
    */
   public static <T,X extends Exception> Result<T> ofThrowable(ThrowingSupplier<T,X> supplier) {
      Objects.requireNonNull(supplier);
      try {
         return Result.success(supplier.get());
      } catch(Exception exception) {
         // Catches checked and unchecked exceptions, while Errors propagate.
         return new Fail<>(exception);
      }
   }

   /**
    * Returns the success state or failure.
    * 
    * @return true if result contains a value, false otherwise
    */
   public boolean isSuccess() {
      // Only Fail overrides this method.
      return true;
   }

   /**
    * Returns the failure state or success.
    * 
    * @return true if result not contains a value, false otherwise
    */
   public boolean isFail() {
      return !isSuccess();
   }

   /**
    * Returns the contained value or throws an exception if a failure occured.
    * 
    * @return the stored value
    */
   public abstract T get();

   /**
    * Returns the associated exception or null if no exception was stored.
    * 
    * @return the exception or null
    */
   public abstract Throwable getException();

   /**
    * Returns the contained value if a success occurred or a default value.
    * 
    * @param defaultValue the value to return when a failure occurred
    * 
    * @return the stored value or default value
    */
   public T orElse(T defaultValue) {
      // A success holding null returns null, not the default.
      return isSuccess() ? get() : defaultValue;
   }

   /**
    * Returns the contained value if a success occurred or a supplied default
    * value.
    * 
    * @param defaultValueSupplier the supplier for a default value
    * 
    * @return the stored value or default value
    */
   public T orElseGet(Supplier<T> defaultValueSupplier) {
      Objects.requireNonNull(defaultValueSupplier);
      return isSuccess() ? get() : defaultValueSupplier.get();
   }

   /**
    * Returns the contained value if a success occurred or throws throwable
    * supplied by the given supplier providing the thrown exception.
    * 
    * @param <X> the type of the exception to throw
    * 
    * @param supplier the supplier providing the exception to throw on failure
    * 
    * @return the stored value
    * 
    * @throws X thrown exception if a failure happened
    */
   public <X extends Throwable> T orElseThrow(Function<Throwable, X> supplier) throws X {
      if(isSuccess()) {
         return get();
      } else {
         // The function receives null for failures created without a cause.
         throw supplier.apply(getException());
      }
   }

   /**
    * Returns the contained value if a success occurred or execute the next
    * supplied expression.
    * 
    * @param supplier the next function to execute if a failure occurred
    * 
    * @return the stored value on success or the result of the next expression
    */
   public Result<T> orElseDo(Supplier<Result<T>> supplier) {
      Objects.requireNonNull(supplier);
      // Returns this same instance on success.
      return isSuccess() ? this : supplier.get();
   }

   /**
    * Returns a result success if the given predicate successfully tested the
    * contained value or a failure otherwise.
    * 
    * @param predicate the predicate to test the contained value
    * 
    * @return the filtered result
    */
   public Result<T> filter(Predicate<T> predicate) {
      Objects.requireNonNull(predicate);
      if(isSuccess()) {
         // A filtered-out value gives a failure with no exception.
         return predicate.test(get()) ? this : fail();
      } else {
         return this;
      }
   }

   /**
    * Transforms the contained value into another value using the given function
    * expression if the result contains a value.
    * 
    * @param <U> the type of the mapping result
    * 
    * @param function the function to apply on the stored value to calculate
    *        another type of output
    * 
    * @return the mapped result
    */
   public <U> Result<U> map(Function<T, U> function) {
      Objects.requireNonNull(function);
      // The cause of an earlier failure is not carried over, and a function result of null gives
      // success(null).
      return isSuccess() ? success(function.apply(get())) : fail();
   }

   /**
    * Transforms the contained value into another result using the given
    * function expression if the result contains a value. Thus it is able to
    * avoid a nested result.
    * 
    * @param <U> the type of the mapping result
    * 
    * @param function the function to apply on the stored value to calculate
    *        another type of output
    * 
    * @return the mapped result
    */
   public <U> Result<U> flatMap(Function<T,Result<U>> function) {
      Objects.requireNonNull(function);
      // As with map, the original failure's exception is dropped.
      return isSuccess() ? function.apply(get()) : fail();
   }

   private static final class Success<T> extends Result<T> {
      private static final Success NULL = new Success<>(null);

      private final T value;

      private Success(T value) {
         this.value = value;
      }

      @Override
      public T get() {
         return value;
      }

      @Override
      public Throwable getException() {
         return null;
      }
   }

   private static final class Fail<T> extends Result<T> {
      private static final Fail FAIL_NO_EXCEPTION = new Fail<>(null);
      
      private final Throwable exception; 
      
      private Fail(Throwable exception) {
         this.exception = exception;
      }

      @Override
      public boolean isSuccess() {
         return false;
      }

      @Override
      public T get() {
         // Callers must check isSuccess or use an orElse variant first.
         throw new IllegalStateException("Can not get result of failed operation.");
      }

      @Override
      public Throwable getException() {
         return exception;
      }
   }
}
