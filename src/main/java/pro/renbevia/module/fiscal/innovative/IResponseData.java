package pro.renbevia.module.fiscal.innovative;

import pro.renbevia.module.fiscal.innovative.data.InnovateDataResponse;

/**
 * Интерфейс для передачи данных в класс InnovateCommand
 */
public interface IResponseData {
    void setData(InnovateDataResponse innovateDataResponse);
}
