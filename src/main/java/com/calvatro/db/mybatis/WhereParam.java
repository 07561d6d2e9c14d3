/*
 * Concrete filter parameter that adds no members and binds AbstractFilterParam's type parameter to
 * itself.
 */
package com.calvatro.db.mybatis;

public class WhereParam extends AbstractFilterParam<WhereParam> {

}
