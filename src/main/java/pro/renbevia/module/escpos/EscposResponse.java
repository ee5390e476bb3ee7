package pro.renbevia.module.escpos;

/**
 * Объект ответа. Тут нужно описать то, что нужно вернуть в js через результат печати
 */
public class EscposResponse {
}
