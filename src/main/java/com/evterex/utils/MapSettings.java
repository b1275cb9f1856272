/*
 * Picks marker, selection and cluster images for shops on a Google Map, matches newly received
 * shops and clusters against markers already drawn, and opens driving directions. getMarkerBitmap
 * chooses one of two private switch tables by whether idCurrentShop is empty. Each of those
 * tables, like getSelectedMarkerBitmap, maps section ids 1 to 16 to a pair of drawables and uses
 * the schedule string only to pick the open or the close image. The two match methods change all
 * three lists passed in, take unmatched markers off the map and return the received list cut down
 * to what is still undrawn.
 */
package com.evterex.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.Toast;

import com.evterex.R;
import com.evterex.object.ClusterShop;
import com.evterex.object.MarkerShop;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Класс вспомогательных настроек для Google Map
 * Установка различных Bitmap для маркеров, кластеров и т.д., работа с Google Maps
 */
public class MapSettings {
    /**
     * Функция, возвращающая Bitmap маркера
     * @param context контекст
     * @param idCurrentShop id текущего магазина
     * @param sectionId id раздела магазина
     * @param maxId пустая строка для обычного маркера, иначе активный маркер
     * @param schedule пустая строка для маркера закрытого магазина
     * @return Bitmap маркера
     */
    public static Bitmap getMarkerBitmap(Context context, String idCurrentShop, int sectionId, String maxId, String schedule){
        // Объявление переменной для хранения Bitmap маркера
        Bitmap bitmap;
        // Если магазин не выбран
        if(idCurrentShop.equals("")){
            // Only the emptiness of idCurrentShop is tested, so any non-empty id, whatever it
            // holds, goes to the used table instead. A null idCurrentShop throws
            // NullPointerException here, before any bitmap is decoded. Example: idCurrentShop "",
            // sectionId 3, maxId "" and schedule "x" give medicine_marker_normal.
            bitmap = getSectionMarkerBitmap(context, sectionId, maxId, schedule);
        }
        // Если магазин выбран
        else{
            // maxId is not passed on, so once idCurrentShop is non-empty no active image can be
            // returned: sectionId 3 with maxId "1" and schedule "x" still gives
            // medicine_marker_used.
            bitmap = getUsedMarkerBitmap(context, sectionId, schedule);
        }
        // Возврат полученного Bitmap
        return bitmap;
    }

    /**
     * Функция, возвращающая Bitmap маркера для раздела, если магазин не выбран
     * @param context контекст
     * @param sectionId id раздела с текущим магазином
     * @param maxId пустая строка для обычного маркера, иначе активный маркер
     * @param schedule пустая строка для маркера закрытого магазина
     * @return Bitmap маркера
     */
    private static Bitmap getSectionMarkerBitmap(Context context, int sectionId, String maxId, String schedule){
        // Получение Bitmap маркера по умолчанию
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.more_marker_normal);
        // Если maxId пуст, используется обычный маркер
        if(maxId.equals("")){
            // Исходя из текущего раздела, получить соответсвующий маркер
            switch (sectionId) {
                // The method has already decoded more_marker_normal as a fallback before this
                // switch, so an id in 1 to 16 decodes two resources and the first is replaced. An
                // id outside that range keeps the fallback whatever the schedule is: sectionId 0
                // with schedule "" returns more_marker_normal, not a close image. A null maxId
                // throws at the equals call above even for such ids.
                case 1: {
                    // A non-empty schedule picks the open image and an empty one picks the _close
                    // image. The text itself is never read, so any non-empty value counts as open.
                    // schedule is only dereferenced inside the cases, so a null schedule throws
                    // only for ids 1 to 16.
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.food_marker_normal);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.food_marker_normal_close);
                    // Each case ends in break. Without it the case would fall through into the
                    // next one and overwrite the bitmap; sectionId 1 would then end with a car
                    // image after an extra decode.
                    break;
                }
                // The cases run from 1 to 16 with no gaps. The three other tables use the same
                // numbering and the same image family per id, so adding a section means adding a
                // case to all four.
                case 2: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_marker_normal);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_marker_normal_close);
                    // Because each case breaks, at most two resources are decoded per call: the
                    // fallback and one case image.
                    break;
                }
                // Example: sectionId 3 with schedule "" returns medicine_marker_normal_close, and
                // with schedule "8-20" it returns medicine_marker_normal.
                case 3: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.medicine_marker_normal);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.medicine_marker_normal_close);
                    break;
                }
                case 4: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.finance_marker_normal);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.finance_marker_normal_close);
                    break;
                }
                case 5: {
                    // With the same inputs but a non-empty maxId, sectionId 5 goes to the active
                    // table below and yields housing_marker_active or housing_marker_active_close
                    // instead.
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.housing_marker_normal);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.housing_marker_normal_close);
                    break;
                }
                case 6: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.entertainment_marker_normal);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.entertainment_marker_normal_close);
                    break;
                }
                case 7: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.transport_marker_normal);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.transport_marker_normal_close);
                    break;
                }
                case 8: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.beauty_marker_normal);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.beauty_marker_normal_close);
                    break;
                }
                case 9: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.building_marker_normal);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.building_marker_normal_close);
                    break;
                }
                // No case reads any argument except schedule, so two shops in section 10 with
                // non-empty schedules always get the same image, whatever their schedule text
                // says.
                case 10: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.fashion_marker_normal);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.fashion_marker_normal_close);
                    break;
                }
                case 11: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.products_marker_normal);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.products_marker_normal_close);
                    break;
                }
                case 12: {
                    // Section 12 uses the same more_ family as the fallback. With a non-empty
                    // schedule, sectionId 12 and an unknown id such as 17 both return
                    // more_marker_normal. They differ only when schedule is empty: 12 gives
                    // more_marker_normal_close and 17 stays at more_marker_normal.
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.more_marker_normal);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.more_marker_normal_close);
                    break;
                }
                case 13: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.electronics_marker_normal);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.electronics_marker_normal_close);
                    break;
                }
                case 14: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.animal_marker_normal);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.animal_marker_normal_close);
                    break;
                }
                case 15: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sport_marker_normal);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sport_marker_normal_close);
                    break;
                }
                // This is the last case. Ids above 16, zero and negative ids all pass through the
                // switch untouched and return the fallback decoded before it.
                case 16: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.baby_marker_normal);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.baby_marker_normal_close);
                    break;
                }
            }
        }
        // Иначе используется активный маркер
        else{
            // Исходя из текущего раздела, получить соответсвующий маркер
            switch (sectionId) {
                // This table is reached for any non-empty maxId, and its content is never compared
                // with sectionId or anything else. The fallback decoded earlier is still
                // more_marker_normal, not an active image, so an unknown id with maxId "5" returns
                // the plain normal fallback.
                case 1: {
                    // The schedule test works as in the normal table: a non-empty value gives the
                    // active image and an empty one gives active_close.
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.food_marker_active);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.food_marker_active_close);
                    break;
                }
                case 2: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_marker_active);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_marker_active_close);
                    break;
                }
                // Example: sectionId 3, maxId "1" and schedule "9-18" return
                // medicine_marker_active; changing schedule to "" gives
                // medicine_marker_active_close.
                case 3: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.medicine_marker_active);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.medicine_marker_active_close);
                    break;
                }
                case 4: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.finance_marker_active);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.finance_marker_active_close);
                    break;
                }
                case 5: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.housing_marker_active);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.housing_marker_active_close);
                    break;
                }
                case 6: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.entertainment_marker_active);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.entertainment_marker_active_close);
                    break;
                }
                case 7: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.transport_marker_active);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.transport_marker_active_close);
                    break;
                }
                case 8: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.beauty_marker_active);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.beauty_marker_active_close);
                    break;
                }
                case 9: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.building_marker_active);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.building_marker_active_close);
                    break;
                }
                case 10: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.fashion_marker_active);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.fashion_marker_active_close);
                    break;
                }
                case 11: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.products_marker_active);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.products_marker_active_close);
                    break;
                }
                // Unlike the normal table, sectionId 12 differs from the fallback here even with a
                // non-empty schedule, because the fallback is the normal image while this case
                // gives more_marker_active.
                case 12: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.more_marker_active);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.more_marker_active_close);
                    break;
                }
                case 13: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.electronics_marker_active);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.electronics_marker_active_close);
                    break;
                }
                case 14: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.animal_marker_active);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.animal_marker_active_close);
                    break;
                }
                case 15: {
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sport_marker_active);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sport_marker_active_close);
                    break;
                }
                case 16: {
                    // Example: sectionId 16, maxId "3" and schedule "" return
                    // baby_marker_active_close.
                    if(!schedule.equals(""))
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.baby_marker_active);
                    else
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.baby_marker_active_close);
                    break;
                }
            }
        }
        // Возврат полученного Bitmap
        return bitmap;
    }

    /**
     * Функция, возвращающая Bitmap маркера для раздела, если магазин был когда-либо выбран
     * @param context контекст
     * @param sectionId id раздела с текущим магазином
     * @return Bitmap маркера
     */
    private static Bitmap getUsedMarkerBitmap(Context context, int sectionId, String schedule){
        // Получение Bitmap маркера по умолчанию
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.more_marker_used);
        // Исходя из текущего раздела, получить соответсвующий маркер
        switch (sectionId) {
            // The used table has no maxId branch, so each section has a single pair of images
            // here. Its fallback, decoded before the switch, is more_marker_used. Ids outside 1 to
            // 16 return it even when schedule is empty.
            case 1: {
                // Example: sectionId 1 with schedule "" returns food_marker_used_close, and with
                // any non-empty schedule it returns food_marker_used.
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.food_marker_used);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.food_marker_used_close);
                break;
            }
            case 2: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_marker_used);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_marker_used_close);
                break;
            }
            case 3: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.medicine_marker_used);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.medicine_marker_used_close);
                break;
            }
            case 4: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.finance_marker_used);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.finance_marker_used_close);
                break;
            }
            case 5: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.housing_marker_used);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.housing_marker_used_close);
                break;
            }
            // Example: idCurrentShop "4", sectionId 6 and schedule "" return
            // entertainment_marker_used_close; the value "4" itself plays no part.
            case 6: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.entertainment_marker_used);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.entertainment_marker_used_close);
                break;
            }
            case 7: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.transport_marker_used);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.transport_marker_used_close);
                break;
            }
            case 8: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.beauty_marker_used);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.beauty_marker_used_close);
                break;
            }
            case 9: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.building_marker_used);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.building_marker_used_close);
                break;
            }
            case 10: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.fashion_marker_used);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.fashion_marker_used_close);
                break;
            }
            case 11: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.products_marker_used);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.products_marker_used_close);
                break;
            }
            // As in the other tables, 12 repeats the fallback family. With a non-empty schedule
            // the result equals the fallback, and the case only changes what is returned when
            // schedule is empty, giving more_marker_used_close.
            case 12: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.more_marker_used);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.more_marker_used_close);
                break;
            }
            case 13: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.electronics_marker_used);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.electronics_marker_used_close);
                break;
            }
            case 14: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.animal_marker_used);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.animal_marker_used_close);
                break;
            }
            case 15: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sport_marker_used);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sport_marker_used_close);
                break;
            }
            case 16: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.baby_marker_used);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.baby_marker_used_close);
                // Since this is the last case, this break changes nothing today; a case appended
                // after 16 would need it to stop the fall-through.
                break;
            }
        }
        // Возврат полученного Bitmap
        return bitmap;
    }

    /**
     * Функция, возвращающая Bitmap выделенного маркера
     * @param context контекст
     * @return Bitmap маркера
     */
    public static Bitmap getSelectedMarkerBitmap(Context context, int idCategory, String schedule){
        // Получение Bitmap маркера по умолчанию
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.more_marker_select);
        // Исходя из текущего раздела, получить соответсвующий маркер
        switch (idCategory) {
            // getMarkerBitmap never reaches this method; callers use it on its own, with
            // idCategory following the same 1 to 16 numbering as sectionId. Its fallback,
            // more_marker_select, is the same image that case 12 returns for a non-empty schedule.
            case 1: {
                // A null schedule throws NullPointerException only for idCategory 1 to 16. An
                // unknown idCategory never reads schedule and returns more_marker_select.
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.food_marker_select);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.food_marker_select_close);
                break;
            }
            case 2: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_marker_select);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_marker_select_close);
                break;
            }
            case 3: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.medicine_marker_select);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.medicine_marker_select_close);
                break;
            }
            case 4: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.finance_marker_select);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.finance_marker_select_close);
                break;
            }
            case 5: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.housing_marker_select);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.housing_marker_select_close);
                break;
            }
            case 6: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.entertainment_marker_select);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.entertainment_marker_select_close);
                break;
            }
            case 7: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.transport_marker_select);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.transport_marker_select_close);
                break;
            }
            case 8: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.beauty_marker_select);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.beauty_marker_select_close);
                break;
            }
            case 9: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.building_marker_select);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.building_marker_select_close);
                break;
            }
            case 10: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.fashion_marker_select);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.fashion_marker_select_close);
                break;
            }
            case 11: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.products_marker_select);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.products_marker_select_close);
                break;
            }
            // With a non-empty schedule this case decodes the same drawable as the fallback, so
            // its result equals what an unknown idCategory returns. With an empty schedule it
            // gives more_marker_select_close.
            case 12: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.more_marker_select);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.more_marker_select_close);
                break;
            }
            case 13: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.electronics_marker_select);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.electronics_marker_select_close);
                break;
            }
            case 14: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.animal_marker_select);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.animal_marker_select_close);
                break;
            }
            case 15: {
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sport_marker_select);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sport_marker_select_close);
                break;
            }
            case 16: {
                // Example: idCategory 16 with schedule "" returns baby_marker_select_close.
                if(!schedule.equals(""))
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.baby_marker_select);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.baby_marker_select_close);
                break;
            }
        }
        // Возврат полученного Bitmap
        return bitmap;
    }

    /**
     * Функция формирования кластера с установкой заданного значения
     * @param context контекст
     * @param value текущее значение кластера
     * @return сформированнaя bitmap картинка для кластера
     */
    public static Bitmap createClusterBitmap(Context context, String value){
        // value is parsed with Integer.valueOf, so it must be a decimal integer; "" or "12a"
        // throws NumberFormatException. "999" gets the cluster background, and "1000" or more gets
        // big_cluster. A new ARGB_8888 bitmap of the background's size receives the background and
        // then value in bold white, centred. With a 100 by 100 background and text bounds of left
        // 2, width 30 and height 20, x = 50 − 15 − 2 = 33 and the baseline y = 50 − 10 + 20 = 60.
        // y uses integer division, so a height of 101 also gives 50.
        Bitmap bitmapCluster;
        // Получить bitmap кластера
        // Если значение не меньше 1000
        if (Integer.valueOf(value) >= 1000)
            // Получить изображение для кластера
            bitmapCluster = BitmapFactory.decodeResource(context.getResources(), R.drawable.big_cluster);
        // Иначе
        else
            // Получить изображение для кластера
            bitmapCluster = BitmapFactory.decodeResource(context.getResources(), R.drawable.cluster);
        // Формат пикселей для новой bitmap
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        // Создаем пустую bitmap такого же размера
        Bitmap bmp = Bitmap.createBitmap(bitmapCluster.getWidth(), bitmapCluster.getHeight(), conf);
        // Создаем новый холст на пустой bitmap
        Canvas canvas = new Canvas(bmp);
        // Создаем Paint для отрисовки холста
        Paint paint = new Paint();
        // Получить размер текста
        int sizeCount = context.getResources().getDimensionPixelSize(R.dimen.size_marker);
        // Задать размер шрифта
        paint.setTextSize(sizeCount);
        // Задание жирности текста
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // Задание цвета текста
        paint.setColor(Color.WHITE);
        // Отрисовка bitmap
        canvas.drawBitmap(bitmapCluster, 0, 0, paint);
        // Получение ширины холста
        int cWidth = canvas.getClipBounds().width();
        // Создание прямоугольника
        Rect r = new Rect();
        // Выравнтвание текста
        paint.setTextAlign(Paint.Align.LEFT);
        // Получить границы значения текста
        paint.getTextBounds(value, 0, value.length(), r);
        // Горизонтальное расположение текста на холсте
        float x = cWidth / 2f - r.width() / 2f - r.left;
        // Вертикальное расположение текста на холсте
        float y = (canvas.getHeight() / 2) - (r.height() / 2);
        // Вертикальное смещение на высоту текста
        y = y + Math.abs(r.height());
        // Отрисовка текста на холсте
        canvas.drawText(value, x, y, paint);
        // Возврат полученной bitmap
        return bmp;
    }

    /**
     * Функция сверки отрисованных маркеров кластеров и полученных
     * @param clusterShops все полученные маркеры
     * @param showCluster список для хранения отрисованных маркеров
     * @param allCluster все отрисованные маркеры
     * @return список необходимых для отображения маркеров
     */
    public static ArrayList<ClusterShop> matchClusterMarkers(ArrayList<ClusterShop> clusterShops,
                                                             ArrayList<Marker> showCluster,
                                                             ArrayList<Marker> allCluster){
        // Перебор всех полученных маркеров магазинов
        Iterator<ClusterShop> clusterIterator = clusterShops.iterator();
        // Перебор всех полученных маркеров магазинов
        while(clusterIterator.hasNext()) {

            // Узнать текущий маркер магазина
            ClusterShop clusterShop = clusterIterator.next();
            // Перебор всех отрисованных маркеров
            Iterator<Marker> markerIterator = allCluster.iterator();
            // Перебор всех отрисованных маркеров
            while(markerIterator.hasNext()) {

                // Узнать текущий маркер на карте
                Marker marker = markerIterator.next();
                // Если id магазина, его широта и долгота совпадают, тогда
                if ((clusterShop.getCount().equals(marker.getSnippet()))
                        && (clusterShop.getLatitude() == marker.getPosition().latitude)
                        && (clusterShop.getLongitude() == marker.getPosition().longitude)) {
                    // Если требуемый маркет найден, доабвить его в массив
                    showCluster.add(marker);
                    // Удалить найденный из отрисованных маркеров
                    markerIterator.remove();
                    // Удаление текущего маркера
                    clusterIterator.remove();
                }
            }
        }
        // Очистка списка
        for (Marker marker : allCluster) {
            // A received cluster matches a drawn marker when getCount() equals the marker's
            // snippet and both coordinates are exactly equal as doubles. Each match moves the
            // marker to showCluster and drops the cluster from clusterShops, so allCluster now
            // holds only unmatched markers, and this call takes each one off the map. Example:
            // clusters A ("12" at p1) and B ("3" at p2) against M1 (snippet "12" at p1) and M2
            // (snippet "7" at p2) keep M1, remove M2 and return [B]. clusterIterator.remove() may
            // run once per next(), so a cluster must match at most one marker.
            marker.remove();
        }
        // allCluster is rebuilt from showCluster, which this method never clears. Anything already
        // in showCluster before the call is copied in too, so callers pass an empty list. Example:
        // 5 drawn markers and 3 matches remove 2 markers, and allCluster ends with the
        // 3 matched ones.
        allCluster.clear();
        // Добавить найденные маркеры
        allCluster.addAll(showCluster);
        // Вернуть список необходимых для отображения маркеров
        return clusterShops;
    }

    /**
     * Функция сверки отрисованных маркеров и полученных
     * @param markerShops все полученные маркеры
     * @param showMarker список для хранения отрисованных маркеров
     * @param allMarkers все отрисованные маркеры
     * @return список необходимых для отображения маркеров
     */
    public static ArrayList<MarkerShop> matchShopMarkers(ArrayList<MarkerShop> markerShops,
                                                         ArrayList<Marker> showMarker,
                                                         ArrayList<Marker> allMarkers){
        // Перебор всех полученных маркеров магазинов
        Iterator<MarkerShop> markerShopIterator = markerShops.iterator();
        // Перебор всех полученных маркеров магазинов
        while(markerShopIterator.hasNext()) {

            // Узнать текущий маркер магазина
            MarkerShop markerShop = markerShopIterator.next();
            // Перебор всех отрисованных маркеров
            Iterator<Marker> markerIterator = allMarkers.iterator();
            // Перебор всех отрисованных маркеров
            while(markerIterator.hasNext()) {

                // Узнать текущий маркер на карте
                Marker marker = markerIterator.next();
                // Получение id магазина
                String shopId = marker.getTitle();
                // Если id магазина, его широта и долгота совпадают, тогда
                if ((markerShop.getShopId().equals(shopId))
                        && (markerShop.getLatitude() == marker.getPosition().latitude)
                        && (markerShop.getLongitude() == marker.getPosition().longitude)) {
                    // Если требуемый маркет найден, доабвить его в массив
                    showMarker.add(marker);
                    // Удалить найденный из отрисованных маркеров
                    markerIterator.remove();
                    // Удаление текущего маркера
                    markerShopIterator.remove();
                }
            }
        }
        // Очистка списка
        for (Marker marker : allMarkers) {
            // Same matching rule as for clusters. Here the shop id comes from the title, and the
            // latitude and longitude from the position, each compared with exact ==. Unmatched
            // markers are removed. markerShops comes back with only the entries left to draw. The
            // same once-per-next() limit on markerShopIterator.remove() means one received shop
            // must not match two drawn markers.
            marker.remove();
        }
        // Markers are taken off the map before this clear because allMarkers holds the method's
        // only references to the unmatched ones. Example: shops with ids "7" and "9", against
        // drawn markers titled "7" (at the same position) and "5", keep marker "7" and remove
        // marker "5" from the map. allMarkers ends as [marker "7"], and the returned list, the
        // same object passed in as markerShops, holds only shop "9". showMarker is not cleared
        // either, so anything already in it is copied in too.
        allMarkers.clear();
        // Добавить найденные маркеры
        allMarkers.addAll(showMarker);
        // Вернуть список необходимых для отображения маркеров
        return markerShops;
    }

    /**
     * Функция для открытия приложения карт для получения маршрута
     */
    public static void openMapsDirections(Activity activity, double latitude, double longitude){
        // The catch covers only ActivityNotFoundException, which startActivity throws when no
        // activity handles an intent. In effect it guards the store fallback, which is started
        // without a resolve check.
        try {
            // Подготовка данных
            String la = String.valueOf(latitude);
            // String.valueOf(double) gives Java's default text for each coordinate. For example,
            // 55.75 and 37.62 make the daddr value "55.75,37.62", latitude first.
            String lo = String.valueOf(longitude);
            // Создание интента для навигации
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps/?daddr=" + la +"," + lo));
            // setPackage limits the intent to the Google Maps app. resolveActivity therefore
            // returns null when that app is absent or cannot handle it, and the store branch runs
            // instead; no other app is offered for this intent.
            mapIntent.setPackage("com.google.android.apps.maps");
            // Если устройство позволяет работать с Google Maps, то открыть маршрут, иначе в Google Play
            if (mapIntent.resolveActivity(activity.getPackageManager()) != null)
                activity.startActivity(mapIntent);
            else {
                // The market: scheme asks whichever store app handles it to show the Google Maps
                // listing. This intent has no package set and is not checked with resolveActivity
                // first.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                // If no app handles the market: scheme, this throws ActivityNotFoundException, and
                // the catch shows the update_google_play_services toast instead of opening
                // anything.
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            // Отображение сообщения
            Toast.makeText(activity, R.string.update_google_play_services, Toast.LENGTH_LONG).show();
        }
    }
}
