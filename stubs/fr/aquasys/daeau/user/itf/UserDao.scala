// Stand-in for the maker's shared library: the users, whose station rights UserStationDao reads; the controllers that inject it call none of its members.
package fr.aquasys.daeau.user.itf

import com.google.inject.ImplementedBy
import javax.inject.Inject

@ImplementedBy(classOf[UserDaoImpl])
trait UserDao

class UserDaoImpl @Inject()() extends UserDao
