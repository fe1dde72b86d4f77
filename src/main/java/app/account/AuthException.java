package app.account;

public class AuthException extends Exception{

}
